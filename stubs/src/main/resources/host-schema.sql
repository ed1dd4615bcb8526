-- Host stand-in: the tables of one data center, only the columns that the project's SQL and the
-- stand-ins use.
create table if not exists T_WFR_MAILCONF (FKEY varchar(80) primary key, FRENTERID varchar(200), FAPPID varchar(200), FSECRET varchar(400), FMAILADDR varchar(200), FLASTMAILRECEIVETIME varchar(40));
