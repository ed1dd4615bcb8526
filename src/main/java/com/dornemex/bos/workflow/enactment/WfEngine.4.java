package com.dornemex.bos.workflow.enactment;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.DataAccessException;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.DefaultBizProcFinder;
import com.dornemex.bos.workflow.biz.IBizProcFinder;
import com.dornemex.bos.workflow.participant.IParticipantProvider;
import com.dornemex.bos.workflow.participant.ParticipantProviderFactory;
import com.dornemex.bos.workflow.participant.PersonAllInfo;
import com.dornemex.bos.workflow.store.ActivityStorer;
import com.dornemex.bos.workflow.store.ProcessStorer;
import com.dornemex.bos.workflow.util.EngineConfig;
import com.dornemex.bos.workflow.util.WfDbUtil;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.util.StringUtils;
import com.dornemex.util.profile.ObjectProfileInterceptor;
import com.dornemex.util.profile.ProfileConfig;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * WfEngine 流程引擎
 */
public final class WfEngine
{
    private Context context;
	private IParticipantProvider participantProvider;
	private IBizProcFinder bizProcFinder;
	

	
	/**
	 * getPariticipantProvider 获取人员分组提供者
	 * @return IParticipantProvider
	 * @throws WfException
	 */
	public IParticipantProvider getPariticipantProvider() throws WfException
	{
		// Created once, on first use. The second null check inside the lock stops two threads that
		// both saw null from building two providers.
		if (participantProvider == null)
		{			
			synchronized (this)
			{
				if (participantProvider == null)
				{
					participantProvider = ParticipantProviderFactory
							.getParticipantProvider(this);
				}
			}
		}
		return participantProvider;
	}

	/**
	 * getBizProcFinder 获取业务流程化查找器
	 * @return IBizProcFinder
	 * @throws WfException
	 */
	public IBizProcFinder getBizProcFinder() throws WfException
	{
		if (bizProcFinder == null)
		{
			synchronized (this)
			{
				if (bizProcFinder == null)
				{
					// With engine profiling on, the finder is wrapped in a dynamic proxy so calls
					// pass through ObjectProfileInterceptor. Callers get only the IBizProcFinder
					// interface in either case.
					if (ProfileConfig.getInstance().logWfEngine)
					{
						bizProcFinder = (IBizProcFinder) Proxy.newProxyInstance(Thread.currentThread()
								.getContextClassLoader(), new Class[]
						{IBizProcFinder.class},
								new ObjectProfileInterceptor(new DefaultBizProcFinder(this)));
					}
					else
					{
						bizProcFinder = new DefaultBizProcFinder(this);
					}
				}
			}
		}
		return bizProcFinder;
	}
	
	
	/**
	 * setParticipantProvider 设置人员分组提供者
	 * @param provider
	 * @throws WfException
	 */
	public void setParticipantProvider(IParticipantProvider provider) throws WfException
	{
		// Replacing the provider is allowed only in UT mode. Elsewhere it always throws and the
		// field stays as it was.
		if (!EngineConfig.getInstance().isUT())
		{//引擎的可配置性目前只支持UT
			throw new WfException ("not supported!");
		}
		participantProvider = provider;
	}
	
	/**
	 * getProcessInstMeta 根据流程实例id获取流程实例的元数据
	 * @param procInstId 流程实例id
	 * @return ProcessInstInfo 流程实例元数据
	 * @throws WfException
	 */
	public ProcessInstInfo getProcessInstMeta(String procInstId)
	throws WfException
    {
		// SQLException and DataAccessException from the storer are both rethrown as WfException
		// with the cause kept. The same pattern is used by the lookup methods below.
		ProcessStorer stoer = this.getStoreManager().getProcessStorer();
		try
		{
            ProcessInstInfo rtnVal = stoer.getProcessInstance(procInstId);
            return rtnVal;
		}
		catch(SQLException ex)
		{
			throw new WfException("can not get process instance meta from db.", ex);			
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
    }

	/**
	 * 活动实例
	 * 
	 * @param actInstId
	 * @return
	 * @throws WfException
	 */
	public ActivityInstInfo getActInstMetaById(String actInstId) throws WfException
	{

		ActivityStorer storer = this.getStoreManager().getActivityStorer();
		try
		{
			return storer.getInstance(actInstId);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}

	}
 
	/**
	 * 流程实例
	 * 
	 * @param procInstId
	 * @return
	 * @throws WfException
	 */
	public ActivityInstInfo[] getActInstMetaArrayByProcInstId(String procInstId)
			throws WfException
	{

		ActivityStorer storer = this.getStoreManager().getActivityStorer();
		try
		{
			return storer.getInstanceListByProcInstId(procInstId, true);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
	}

	/**
	 * 根据活动定义id和流程实例id获取活动实例
	 * 
	 * @param actDefID
	 * @param procInstID
	 * @param queryHistory
	 * @return
	 * @throws WfException
	 */
	public ActivityInstInfo[] getActInstMetaByDefId(String actDefID, String procInstID, boolean queryHistory) throws WfException
	{

		ActivityStorer storer = this.getStoreManager().getActivityStorer();
		try
		{
			return storer.getInstance(actDefID,procInstID,queryHistory);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
	}
	
	/**
     * get ProcessInstMeta by state
     * 
     * @param maxReturn
     * @param state
     * @return ProcessInstInfo[]
     * @throws WfException 
     */
    public ProcessInstInfo[] getAllProcessInstances(int maxReturn, String state)
            throws WfException
    {
        ProcessStorer storer = this.getStoreManager().getProcessStorer();
        try
        {
            return storer.getAllProcessInstances(maxReturn, state);
        }
        catch (SQLException ex)
        {
            throw new WfException("SQLException", ex);
        }
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
    }
    
    

    /**
	 * getProcessInstancesByProcDefId 根据流程定义id获取流程实例的元数据
	 * @param procDefId 流程定义id
	 * @return ProcessInstInfo[] 流程实例元数据
	 * @throws WfException
	 */
	public ProcessInstInfo[] getProcessInstancesByProcDefId(String procDefId)
			throws WfException
	{
		ProcessStorer storer = this.getStoreManager().getProcessStorer();
		try
		{
			return storer.getProcessInstancesByProcDefId(procDefId);
		}
		catch (SQLException ex)
		{
			throw new WfException("SQLException", ex);
		}
		catch (DataAccessException e){
			throw new WfException("DataAccessException",e);
		}
	}

	/**
	 * 根据流程实例id，获取父流程实例id
	 * @param instId
	 * @return
	 * @throws WfException
	 */
	private String getParentInstId(String instId) throws WfException
	{
		String parentInstSQL = "SELECT FPARENTPROCINSTID from T_WFR_PROCINST where fprocinstid = ? ";

		Connection cn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;

		try
		{
			cn = WfDbUtil.getConnection(this.context());

			smt = cn.prepareStatement(parentInstSQL);
			smt.setString(1, instId);

			rs = smt.executeQuery();
			// Returns the first row's parent id, which may itself be null. A missing row also
			// gives null.
			if (rs != null)
			{
				if (rs.next())
				{
					return rs.getString("FPARENTPROCINSTID");
				}

			}
		}
		catch (SQLException e)
		{
			throw new WfException(e);
		}
		finally
		{
			// Closing happens in reverse order of opening. Close failures are ignored so they
			// never mask the query result or its exception.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (smt != null)
				{
					smt.close();
				}
				if (cn != null)
				{
					cn.close();
				}
			}
			catch (SQLException e)
			{
				// 忽略关闭时的异常
			}

		}

		return null;
	}
    

	/**
	 * 根据流程实例id获取业务对象id
	 * 
	 * @param instId
	 * @return
	 * @throws WfException
	 */
	public String getBizObjIdByProcessInstanceId(String instId) throws WfException
	{	
		//注意:应同时考虑父流程业务对象的情况，业务对象在ParentProInstId中所代表的流程实例的层次不一定只有一层
		String bizObjId = innerGetBizObjIdByProcessInstanceId(instId);
		
        if(bizObjId != null && bizObjId.length()>0){
        	return bizObjId;
        }else{
        	String parentInstId = getParentInstId(instId);
        	int n = 0;
        	
        	// Walks up the parent chain one level per pass and stops at the first ancestor with a
        	// business object id. n caps this at 10 ancestors, so at most 11 instances are read in
        	// all. An empty parent id ends the loop first, which also keeps the inner lookup from
        	// throwing on an empty id.
        	while((!StringUtils.isEmpty(parentInstId)) && (n<10) ){
        		bizObjId = innerGetBizObjIdByProcessInstanceId(parentInstId);
        		if(!StringUtils.isEmpty(bizObjId)){
        			return bizObjId;
        		}
        		 
        		parentInstId = getParentInstId(parentInstId);       		
        		n++;
        	}
        	
        	// Reached only when no level yielded an id. This is then the last lookup's result,
        	// normally the empty string.
        	return bizObjId;
        }		
	}
	
	/**
	 * 从单据中取出业务对象，排除辅助资料树等BO类型
	 * @param instId
	 * @return
	 * @throws WfException
	 */
	private String innerGetBizObjIdByProcessInstanceId(String instId) throws WfException
	{	
        String bizObjId = "";
        ArrayList list = new ArrayList();

        // An empty id is rejected here, which is why the parent walk above checks for empty ids
        // before calling.
        if (StringUtils.isEmpty(instId)) {
            throw new WfException(
                    "getBizObjIdByProcessInstanceId args instId can't be null");
        }
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());

            Object[] values = {instId};

            ResultSet rs = null;
            try {
                String sql = "select fbizObjId from T_WFR_ProcInstBizObj where fprocinstid= ? ";

				IRowSet set = DbUtil.executeQuery(context(), sql, values);
                while (set.next()) {
					if (!StringUtils.isEmpty(set.getString(1))) {
						BOSUuid id = BOSUuid.read(set.getString(1));
						BOSObjectType type = id.getType();
						if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
							if (!"C7CEA331".equals(type.toString())){
                    	list.add(set.getString(1));
                    }
                }
					}
				}
                // Each table is read only while nothing has been found, so the order here is the
                // priority order: bizobj table, assign, assigndetail, assignhst, then ProcInstRef
                // and its history. Ids of the two filtered BOS types never count as found, so a
                // table holding only those lets the next one be tried.
                if (list.size() == 0) {
					sql = "select distinct fbizobjid from t_wfr_assign where fprocInstId= ? ";

					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
				}
                if (list.size() == 0) {
					sql = "select distinct fbizobjid from t_wfr_assigndetail where fprocInstId= ? ";

					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
				}
                if (list.size() == 0) {
					sql = "select distinct fbizobjid from t_wfr_assignhst where fprocInstId= ? ";

					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
				}
                if (list.size() == 0) {
					// Only references with ftype=1 are read from the reference tables.
					sql = "select distinct frefid from T_WFR_ProcInstRef where fprocInstId= ? and ftype=1";
					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
                    while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
							if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
									list.add(set1.getString(1));
								}
							}
						}
					}
				}
				if (list.size() == 0) {
					sql = "select distinct frefid from T_WFR_ProcInstRefHst where fprocInstId= ? and ftype=1";
					IRowSet set1 = DbUtil.executeQuery(context(), sql, values);
					while (set1.next()) {
						if (!list.contains(set1.getString(1))
								&& !StringUtils.isEmpty(set1.getString(1))) {
							BOSUuid id = BOSUuid.read(set1.getString(1));
							BOSObjectType type = id.getType();
                            if (!"63D30103".equals(type.toString())) {//辅助资料树过滤
								if (!"C7CEA331".equals(type.toString())){
                                list.add(set1.getString(1));
                            }
                        }
                    }
                }
                }
            }
            finally {
                cn.close();
            }

            // Only the first collected id is returned, so the list.contains checks only stop
            // duplicate entries. With nothing found the result stays the empty string.
            for (int i = 0; i < list.size(); i++) {
                String temp = (String) list.get(i);
                bizObjId = temp;
                break;
            }
        }
        catch (Exception e) {
            // Every failure, including the close, is rethrown with the exception text in the
            // message only.
            throw new WfException(
                    "getBizObjIdByProcessInstanceId  Exception : " + e);
        }
        return bizObjId;

	}

	/**
	 * getProcessOwnersByProcessName 根据流程名获取管理员信息
	 * @param processName
	 * @return ArrayList
	 * @throws WfException
	 */
	public ArrayList getProcessOwnersByProcessName(String processName)
	throws WfException
    {
        ArrayList list = new ArrayList();

        // An empty or null name is rejected before any connection is opened. With no permission
        // rows, the result is an empty list.
        if (StringUtils.isEmpty(processName)) {
            throw new WfException(
                    "getProcessOwnersByProcessName args processName can't be null");
        }
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());
            try {
                String sql = "select FUserId from T_WFD_WfDesignerPermission where FProcessFileName= ? ";
                Object[] values = {processName};
                IRowSet set = DbUtil.executeQuery(this.context(), sql, values);
                while (set.next()) {
                    list.add(set.getString(1));
                }
            }
            finally {
                cn.close();
            }
        }
        catch (Exception e) {
            throw new WfException(
                    "getProcessOwnersByProcessName  Exception : " + e);

        }
        return list;
    }
	
	/**
	 * getOpenedActivityByProcInstId 根据流程实例id获得状态为已启动的活动实例id
	 * @param procInstId
	 * @return ArrayList
	 * @throws WfException
	 */
	public ArrayList getOpenedActivityByProcInstId(String  procInstId)
		throws WfException
    {
        ArrayList list = new ArrayList();

        if (StringUtils.isEmpty(procInstId)) {
            throw new WfException(
                    "getOpenedActivityByProcInstId args procInstId can't be null");
        }
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());
            try {
                // "open%" matches every state that begins with "open". Rows from the live table
                // come first in the list, then those from the history table. An id present in both
                // tables appears twice.
                String sql = "select factinstid from T_WFR_ActInst where fstate like 'open%' and FProcinstId= ? ";
                PreparedStatement smt = cn.prepareStatement(sql);
                try{
                	smt.setString(1,procInstId);

                	ResultSet rs = smt.executeQuery();
                	while (rs.next()) {
                		list.add(rs.getString(1));
                	}
                	
                	// The first statement is closed here because smt is reassigned below. The
                	// finally block closes only the second one.
                	smt.close();
                	
                	sql = "select factinstid from T_WFR_ActInstHst where fstate like 'open%' and FProcinstId= ? ";
                	
                	smt = cn.prepareStatement(sql);
                	
                	smt.setString(1,procInstId);

                	rs = smt.executeQuery();
                	while (rs.next()) {
                		list.add(rs.getString(1));
                	}
                	
                }finally{
                	smt.close();
                }
            }
            finally {
                cn.close();
            }
        }
        catch (Exception e) {
            throw new WfException(
                    "getOpenedActivityByProcInstId  Exception : " + e);

        }
        return list;
    }
	
	/**
	 * deleteProcessOwnersByUserId 根据流程名，登录用户的 信息，更新流程设计权限表
	 * @param processName
	 * @param ownerIds
	 * @throws WfException
	 */
	public void deleteProcessOwnersByUserId(String processName, ArrayList ownerIds)
	throws WfException
    {
		if (ownerIds == null) {
			throw new WfException(
					"deleteProcessOwnersByUserId args ownerIds can't be null");
		}
			String userID = "";// 权限人员id
			String sql = "";
			
			// processName must hold at least two dots, as in "pkg.sub.Proc.kdwf": temp becomes
			// "pkg.sub.Proc", the package "pkg.sub" and the file name "Proc.kdwf". With fewer dots
			// substring gets -1 and throws outside the try, so the caller sees an unwrapped
			// runtime exception rather than a WfException.
			String temp = processName.substring(0, processName.lastIndexOf("."));
			String processPackage = temp.substring(0, temp.lastIndexOf("."));
	        String processFileName = temp.substring(temp.lastIndexOf(".")+1)+".kdwf";
			
	        String fuserId = "";
	        int flockState = 1;
	        
			String sql2 = "select FLockStatus,FUserId from t_wfd_processdef where FPackageName='"+escapeSqlLiteral(processPackage)+"' and FFileName='"+escapeSqlLiteral(processFileName)+"' and fprocdeftype<>'BACKGROUNDJOB'";
	        String sql3 = "update t_wfd_processdef set fLockStatus=1 where FPackageName='"+escapeSqlLiteral(processPackage)+"' and FFileName='"+escapeSqlLiteral(processFileName)+"' and fprocdeftype<>'BACKGROUNDJOB'";

			// The user ids are quoted and joined, then the trailing comma is cut: ["a","b"] gives
			// "'a','b'". Rows for users outside that list are removed. An empty ownerIds removes
			// every permission row for the process.
			if (ownerIds.size() > 0) {
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < ownerIds.size(); i++) {
				buff.append("'" + escapeSqlLiteral((String) ownerIds.get(i)) + "',");
			}
			userID = buff.toString();
			userID = userID.substring(0, userID.length() - 1);
				sql = "delete from T_WFD_WfDesignerPermission where FUserId not in("
						+ userID + ") and FProcessFileName='"+escapeSqlLiteral(processName)+"'";
			} else {
				sql = "delete from T_WFD_WfDesignerPermission where FProcessFileName='"+escapeSqlLiteral(processName)+"'";
			}
			try {
				java.sql.Connection cn = WfDbUtil.getConnection(this.context());
				try {
					java.sql.Statement smt = cn.createStatement();
					try {
						//查询流程的锁定状态和锁定人
						ResultSet rs1 = executeQuery(sql2, smt);
						
						while(rs1.next()){
			            	flockState = rs1.getInt(1);
			            	fuserId = rs1.getString(2);
			            }
			            
			            // flockState starts at 1, so a missing definition row counts as unlocked.
			            // If several rows match, the last row read decides. The unlock runs only
			            // when the current lock holder is not in ownerIds.
			            if(flockState == 0){//流程为锁定状态
			            	if(!ownerIds.contains(fuserId)){//原来锁定流程的用户不在所指定的管理员中，则进行解锁
			            		executeUpdate(sql3, smt);
			            	}
			            }
						
						 //更新权限表
						 executeSql(sql, smt);
					}
					finally {
						smt.close();
					}
				}
				finally {
					cn.close();
				}
			}
			catch (Exception e) {
				throw new WfException(
						"deleteProcessOwnersByUserId  Exception : " + e);
			}
		
    }

	private boolean executeSql(String sql, Statement smt) throws SQLException {
		return smt.execute(sql);
	}

	private static int executeUpdate(String sql3, Statement smt) throws SQLException {
		return smt.executeUpdate(sql3);
	}

	private ResultSet executeQuery(String sql, Statement smt) throws SQLException {
		return smt.executeQuery(sql);
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSqlLiteral(Object value) {
		// Doubles each single quote so a value stays inside its quoted literal: O'Brien becomes
		// O''Brien. A null value turns into the text "null".
		return String.valueOf(value).replace("'", "''");
	}
    
	/**
	 * getProcessNamesByUserNumber 根据用户编码获取他具有管理权限的流程名
	 * @param userNumber
	 * @return ArrayList
	 * @throws WfException
	 */
	public ArrayList getProcessNamesByUserNumber(String userNumber) throws WfException {
	    ArrayList list = new ArrayList();
	    
	    //判断参数合法性不能为空
	    if (StringUtils.isEmpty(userNumber)) {
            throw new WfException("getProcessNamesByUserNumber args userNumber can't be null");
	    }
	    
	    //从数据库中取数据,对于权限管理分为人员为管理员和不是管理员两种情况进行取数据
	    try {
		   java.sql.Connection cn = WfDbUtil.getConnection(this.context());//获取连接
		   try {
		       Statement smt = cn.createStatement(); //获取Statement
		       try {
		       	  String sql = "";
		       	  ResultSet rs;
		          //当登录人员是管理员的情况,将所有流程取出来
		          if(userNumber.equals("administrator")){
					 rs = smt.executeQuery("select FPACKAGENAME,FFILENAME  from t_wfd_processdef ");
					 while(rs.next()){
						 list.add(rs.getString(1));
					 }
		       	   // Returning here still runs both finally blocks, so smt and cn are closed.
		       	   return list;
		       	  }else {//不是管理员的情况,取出的是可以管理的流程
		       		//根据用户的编码从权限表中取处出已经管理的流程
		       		sql = "select FProcessFileName from T_WFD_WfDesignerPermission where FUserNumber='"+escapeSqlLiteral(userNumber)+"'";
		       		  
				   
					 rs = executeQuery(sql, smt);
					while (rs.next()) {
						list.add(rs.getString(1));
					}
		       		  
					// Authored processes are added as "package.file" after the permission-table
					// names. Duplicates between the two sources are kept.
					sql = "select FPACKAGENAME,FFILENAME  from t_wfd_processdef where fauthorid='"+escapeSqlLiteral(userNumber)+"'";
					 rs = executeQuery(sql, smt);
					while (rs.next()) {
						list.add(rs.getString(1) + "." + rs.getString(2));
					}
		       	  }
		       	  
		       }
		       finally {
		         smt.close();
		       }
		   }
		   finally {
		     cn.close();
		   }
		 }
		 catch (Exception e) {
		   throw new WfException("getProcessNamesByUserNumber  Exception : " +
		        e);
		 }
		 return list;
    }
	
	/**
	 * processEmpowerment 管理员对单个或多个流程赋予多个或单个人员
	 * @param processes
	 * @param owners
	 * @throws WfException
	 */
	public void processEmpowerment(ArrayList processes, ArrayList owners)throws WfException
    {
        // Both lists must be non-null. Their elements are cast to PersonAllInfo and String, so
        // other element types fail inside the try and are wrapped.
        if(processes == null || owners == null){
        	throw new WfException("processEmpowerment args processes or owners can't be null");
        }
        
        String sql = null;
        String process = null;
        String userID = null;
        String userNumber = null;
        
        //更新流程设计权限表
        try {
            java.sql.Connection cn = WfDbUtil.getConnection(this.context());//获取连接
            try {
                Statement smt = cn.createStatement();//创建Statement对象
                try{
                	//进行循环插入权限
                    for(int i=0;i<owners.size();i++){
                    	// userID is taken from the person and userNumber from PersonAllInfo
                    	// itself. They are written to different columns below.
                    	userID = ((PersonAllInfo)owners.get(i)).getPerson().getUserId();
                    	userNumber = ((PersonAllInfo)owners.get(i)).getUserId();
                        for (int j=0;j<processes.size();j++ ){
                            process = (String)processes.get(j);
	                            
                            //判断权限表中关于当前用户是否有可用权限
                            sql = "select * from T_WFD_WfDesignerPermission where FProcessFileName='"+escapeSqlLiteral(process)+"' and FUserId='"+escapeSqlLiteral(userID)+"'";
                            
                            ResultSet rs = executeQuery(sql, smt);
                            
                            // A row already present for this process and user is left as it is, so
                            // running the same lists twice adds nothing. Empty lists insert
                            // nothing.
                            if(rs.next()){//该用户有可用权限
                                //什么都不做
                            }else{//该用户无可用权限插入该用户具有管理权限
                                // No column list is given, so the values must follow the table's
                                // column order: process, user id, user number, 0.
                                sql = "insert into T_WFD_WfDesignerPermission values('"+escapeSqlLiteral(process)+"','"+escapeSqlLiteral(userID)+"','"+escapeSqlLiteral(userNumber)+"',0)";
                                executeUpdate(sql, smt);
                            }
	                    }
                    
                }
                
            }
            finally {
                smt.close();
            }
            }
            finally {
                cn.close();
            }
        }
        catch (Exception e) {
            throw new WfException("processEmpowerment  Exception : " + e);
        }
    }

	
}
