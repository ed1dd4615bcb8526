/*
 * Builds one shared registry of handler objects and runs them for an assignment creation event.
 * The constructor runs once at class load: it creates two built-in handlers by reflection, then
 * adds those named in handlersconfig.properties under the EAS_INSTANCE_CONFIG_PATH directory.
 * Later, multiHandlersExecute calls execute on each entry that implements ITaskHandler.
 */
package com.dornemex.eas.base.message.app;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HandlerContainer
{
	private static final Logger logger = Logger.getLogger(HandlerContainer.class);;
	private static HandlerContainer ourInstance = new HandlerContainer();
	/**
	 * Built-ins are keyed by full class name and configured handlers by their listed name; a
	 * repeated key keeps the last object put.
	 */
	private HashMap<String, Object> map = new HashMap();

	public static HandlerContainer getInstance()
	{
		return ourInstance;
	}

	private HandlerContainer(){
		try {
			String appendActClassName = "com.dornemex.eas.base.message.app.DynamicAppendActHandler";
			Object appendActHandler = Class.forName(appendActClassName).newInstance();
			String emailApproveClassName = "com.dornemex.bos.workflow.handler.EmailApproveHandler";
			Object emailApproveHandler = Class.forName(emailApproveClassName).newInstance();
			// Both puts come after both instantiations, so if either class fails to load, neither
			// built-in handler is registered.
			this.map.put(emailApproveClassName, emailApproveHandler);
			this.map.put(appendActClassName, appendActHandler);
		} catch (Exception ex) {
			logger.error(ex);
		}
		String root = System.getProperty("EAS_INSTANCE_CONFIG_PATH");

		String handlersconfig = root + File.separator + "handlersconfig.properties";
		Properties prop = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(handlersconfig);
			prop.load(in);
		} catch (Exception ex) {
			logger.error(ex, ex);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
		}
		String handlers = prop.getProperty("handlers");
		if (StringUtils.isEmpty(handlers)) {
			logger.error("handlers for assignread are empty!!!");
			return;
		}
		// Names are split on bare commas without trimming: a,b gives keys a and b, but a, b looks
		// up b with a leading space.
		String[] names = handlers.split(",");

		for (int i = 0; i < names.length; i++) {
			String className = prop.getProperty(names[i]);
			Object handler = null;
			try {
			// A name with no class entry, or a class that cannot be loaded, is logged and skipped.
			handler = Class.forName(className).newInstance();
			} catch (Exception ex) {
				logger.error(ex);
			}
			if (handler != null) {
				this.map.put(names[i], handler);
			}

		}

		logger.info("initial handler container map --->" + this.map.toString());
	}

	public void multiHandlersExecute(AssignmentCreationEvent ed)
	{
		if (this.map.size() > 0) {
			// HashMap iteration gives no fixed order in which the handlers run.
			Iterator iterator = this.map.values().iterator();

			while (iterator.hasNext()) {
				Object next = iterator.next();
				if ((next instanceof ITaskHandler)) {
					ITaskHandler handler = (ITaskHandler)next;
					long startTime = System.currentTimeMillis();
					logger.info(handler.getClass().getName() + " is running--" + startTime);
					// Throwable is caught for each handler, so one failing handler, even with an
					// Error, does not stop the rest from running.
					try {
						handler.execute(ed);
					}
					catch (Throwable ex)
					{
						logger.error(handler.getClass().getName() + " catch exception when running!!");
						logger.error(ex);
					}
					logger.info(handler.getClass().getName() + " end--costTime:" + (System.currentTimeMillis() - startTime));
				}
			}
		}
		else
			logger.warn("handler container map is null");
	}
}
