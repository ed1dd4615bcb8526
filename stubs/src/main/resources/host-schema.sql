-- Host stand-in: the tables of one data center, only the columns that the project's SQL and the
-- stand-ins use.
create table if not exists T_WFR_MAILCONF (FKEY varchar(80) primary key, FRENTERID varchar(200), FAPPID varchar(200), FSECRET varchar(400), FMAILADDR varchar(200), FLASTMAILRECEIVETIME varchar(40));
create table if not exists T_PM_USER (FID varchar(44) primary key, FNUMBER varchar(80), FNAME varchar(200), FPERSONID varchar(44), FCELL varchar(40), FEMAIL varchar(200), FTYPE int, FCREATETIME timestamp);
create table if not exists T_BD_PERSON (FID varchar(44) primary key, FNUMBER varchar(80), FNAME varchar(200), FCELL varchar(40), FEMAIL varchar(200), FRTX varchar(80));
create table if not exists T_BAS_PARAM (FNUMBER varchar(80) primary key, FVALUE varchar(400));
create table if not exists T_BAS_ATTACHMENT (FID varchar(44) primary key, FNUMBER varchar(80), FNAME varchar(255), FSIMPLENAME varchar(40), FDESCRIPTION varchar(255), FFILE varbinary, FSIZE varchar(40), FSIZEINBYTE int, FTYPE varchar(80), FISSHARED int, FSHAREDDESC varchar(40), FSHARERANGE varchar(40), FATTACHID varchar(40), FBEIZHU varchar(255), FATTACHTYPE varchar(80), FATTACHTYPEENUM varchar(40), FREMOTEPATH varchar(400), FCREATETIME timestamp, FLASTUPDATETIME timestamp, FCREATOR varchar(44), FLASTUPDATEUSER varchar(44), FCU varchar(44));
create table if not exists T_BAS_BOATTCHASSO (FID varchar(44) primary key, FBOID varchar(44), FATTACHMENT varchar(44), FASSOTYPE varchar(80), FASSOBUSOBJTYPE varchar(8));
create table if not exists T_ORG_CTRLUNIT (FID varchar(44) primary key, FNAME varchar(200));
create table if not exists T_WFR_ASSIGN (FASSIGNID varchar(44) primary key, FBIZOBJID varchar(44));
create table if not exists T_WFR_MAILAPPROVEAGENT (FID varchar(44) primary key, FASSIGNID varchar(80), FUSERID varchar(44), FSENDMAIL varchar(200), FRECEIVERMAIL varchar(200), FTIME timestamp, FSTATE int, FRAWMAIL clob, FERRORINFO clob);
create table if not exists T_WFR_MAILAPPROVEPAGE (FID varchar(44) primary key, FPROCDEFID varchar(200), FACTDEFID varchar(200), FJSONINFO clob, FLANGUAGE varchar(20));
create table if not exists T_BAS_MULTIAPPROVE (FID varchar(44) primary key, FASSIGNMENT varchar(80), FBILLID varchar(44), FOPINION_L1 varchar(2000), FOPINION_L2 varchar(2000), FOPINION_L3 varchar(2000), FISPASS varchar(10), FHANDLEROPINION int, FHANDLERCONTENT varchar(400), FSTATUS int, FCREATOR varchar(44), FINPUTTYPE int);
create table if not exists T_MO_EMAILSENDMSG (FID varchar(44) primary key, FTITLE varchar(400), FCONTENT varchar(2000), FLONGCONTENT clob, FMIMETYPE int, FPRIORITY int, FASSIGNID varchar(44), FREVERTIBLE int, FADDRESS varchar(44), FCU varchar(44), FPARENTMSG varchar(44));
create table if not exists T_MO_EMAILADDRESS (FID varchar(44) primary key, FTO varchar(400), FCC varchar(400), FBCC varchar(400), FRECEIVEBIZUSER varchar(44), FSENDORGID varchar(44), FCU varchar(44));
alter table T_WFR_ASSIGN add column if not exists FSTATE int;
alter table T_PM_USER add column if not exists FISDELETE int default 0;
alter table T_PM_USER add column if not exists FISLOCKED int default 0;
alter table T_PM_USER add column if not exists FFORBIDDEN int default 0;
create table if not exists T_MO_RECEIVEUSER (FPERSONID varchar(44), FUSERID varchar(44));
create table if not exists T_MOBILE_USER (FUSERID varchar(44) primary key, FLOCALE int);
create table if not exists T_MO_MOBILECONFIG (FID varchar(44) primary key, FCHANNELS int, FHOST varchar(200), FPORT varchar(20), FLOGINNAME varchar(80), FPASSWORD varchar(80));
create table if not exists T_MO_USERMSGCONFIG (FUSERID varchar(44) primary key, FRECEIVECOMMON int, FRECEIVEIMPORTANT int);
create table if not exists T_MO_SENDMOMSG (FID varchar(44) primary key, FMSGID varchar(40), FTITLE varchar(400), FCONTENT varchar(4000), FASSIGNID varchar(44), FREVERTIBLE int, FPRIORITY int, FADDRESS varchar(44), FCU varchar(44), FCUSTOMSTR varchar(200), FSENDHANDCRAFT int, FSENT int default 0, FMSGIDINGATEWAY varchar(80), FCREATETIME timestamp);
create table if not exists T_MO_MOMSGADDRESS (FID varchar(44) primary key, FRECEIVEBIZUSER varchar(44), FRECEIVEMOBILENUMBER varchar(40), FRECEIVECELLNUMBERTYPE int, FSENDMOBILENUMBER varchar(40), FSENDORGID varchar(44), FCU varchar(44));
create table if not exists T_ORG_BASEUNIT (FID varchar(44) primary key, FNAME varchar(200), FCU varchar(44));
create table if not exists T_WFR_ASSIGNDECISION (FASSIGNID varchar(44) primary key, FDECISION varchar(2000));
create table if not exists T_MO_RECEIVEMOMSG (FID varchar(44) primary key, FKIND varchar(20), FSENDER varchar(200), FRECEIVEBIZUSER varchar(44), FTITLE varchar(400), FCONTENT varchar(4000), FRELATIVEID varchar(80), FBIZNAME varchar(80), FPARENTMSG varchar(44), FCREATETIME timestamp);
