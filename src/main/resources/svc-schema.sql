-- Schema of the SVC database (Oracle SQL run by H2 in MODE=Oracle, see README).
-- Idempotent: the jdbc.url runs it on every connection (INIT=RUNSCRIPT FROM 'classpath:svc-schema.sql').
-- revoline_<idca>, tab_<idcrl>, to_insert_<idcrl>, to_delete_<idcrl> are made by the code.

CREATE TABLE IF NOT EXISTS svcparam (
  svccertname VARCHAR2(256), svccertnum VARCHAR2(150), svcissuerdn VARCHAR2(512),
  svcsubject VARCHAR2(512), svcbegindate DATE, svcenddate DATE, svcski VARCHAR2(128),
  svcaki VARCHAR2(128), svckeyusage VARCHAR2(128), svcextkeyusage VARCHAR2(256),
  crlsize NUMBER(19));

CREATE TABLE IF NOT EXISTS admusr (
  email VARCHAR2(256), state CHAR(1), receivesemails CHAR(1));

CREATE TABLE IF NOT EXISTS policy (
  idpol NUMBER(10) PRIMARY KEY, validity NUMBER(10), pollinterval NUMBER(10), pkix CHAR(1));

CREATE TABLE IF NOT EXISTS ca (
  idca NUMBER(10) PRIMARY KEY, dn VARCHAR2(512), status CHAR(1), larstatus CHAR(1),
  larlastupdate DATE, begindate DATE, enddate DATE, certnum VARCHAR2(150), data BLOB,
  idpol NUMBER(10), root CHAR(1), trustable CHAR(1), iscrlpublisher CHAR(1),
  hascrlpublisher NUMBER(10), oidpc VARCHAR2(256));

CREATE TABLE IF NOT EXISTS hashca (
  idca NUMBER(10) NOT NULL, hdn VARCHAR2(64), hpk VARCHAR2(64), algo VARCHAR2(10));

CREATE TABLE IF NOT EXISTS crl (
  idcrl NUMBER(10) PRIMARY KEY, idcrlissuer NUMBER(10), url VARCHAR2(1024), version VARCHAR2(2),
  subject VARCHAR2(512), type CHAR(1), valext NUMBER(10), thisupdate DATE, nextupdate DATE,
  nextpoll DATE, downloadtime DATE, crlnum VARCHAR2(64), crlstatus CHAR(1), errormsg VARCHAR2(256));

CREATE TABLE IF NOT EXISTS hcrl (
  idcrl NUMBER(10) NOT NULL, crlnum VARCHAR2(64), basenum VARCHAR2(64), thisupdate DATE,
  nextupdate DATE, data VARCHAR2(256));

CREATE TABLE IF NOT EXISTS icrl (
  idcertissuer NUMBER(10), idcrlissuer NUMBER(10), idcrl NUMBER(10));

-- Certification paths: idobject is issued by idissuer (a root is its own issuer);
-- isterminal = 1 marks a CA that may end a path.
CREATE TABLE IF NOT EXISTS validpath (
  idvp VARCHAR2(64), version NUMBER(10), idtrustdom VARCHAR2(64), idobject NUMBER(10),
  idissuer NUMBER(10), isterminal NUMBER(1));

INSERT INTO policy (idpol, validity, pollinterval, pkix)
  SELECT 1, 24, 60, 'Y' FROM dual WHERE NOT EXISTS (SELECT 1 FROM policy WHERE idpol = 1);

-- crlsize: largest CRL download accepted, in bytes
INSERT INTO svcparam (svccertname, crlsize)
  SELECT 'svc', 10485760 FROM dual WHERE NOT EXISTS (SELECT 1 FROM svcparam);

CREATE ALIAS IF NOT EXISTS getListTypeCRLFromCA FOR 'stubs.oracle.Procedures.getListTypeCRLFromCA';
CREATE ALIAS IF NOT EXISTS getCacInfo FOR 'stubs.oracle.Procedures.getCacInfo';
