-- Tables that the payroll code reads and writes with SQL, with the columns that its SQL names.
-- Run once by the host stand-in's DB on its in-memory H2 database (MySQL mode).

CREATE TABLE IF NOT EXISTS t_hsas_approvebill (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_hsas_approvebillent (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL DEFAULT 0,
    fseq INT NOT NULL DEFAULT 0,
    fauditstatus VARCHAR(1) NOT NULL DEFAULT ' ',
    fcaltableid BIGINT NOT NULL DEFAULT 0,
    fpaydetailid BIGINT NOT NULL DEFAULT 0,
    fcalpersonid BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_hsas_calperson_s (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcalstatus VARCHAR(2) NOT NULL DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_hsas_calrecord (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_hsas_caldetail (
    fid BIGINT NOT NULL PRIMARY KEY,
    frecordid BIGINT NOT NULL DEFAULT 0,
    fcalpersonid BIGINT NOT NULL DEFAULT 0,
    fcalstatus VARCHAR(2) NOT NULL DEFAULT ' ',
    ffailtype VARCHAR(50) NOT NULL DEFAULT ' ',
    ffailmsg VARCHAR(2000) NOT NULL DEFAULT ' ',
    ferrorelement VARCHAR(500) NOT NULL DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_hsas_calpayrolltask (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcalrulevid BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_hsas_calrule (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_hsas_calruleitementry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL DEFAULT 0,
    fseq INT NOT NULL DEFAULT 0,
    fsalaryitemid BIGINT NOT NULL DEFAULT 0,
    fispayoutitem VARCHAR(1) NOT NULL DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS t_hsas_payrollgrp (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_hsas_salarycalcstyle_u (
    fdataid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL,
    PRIMARY KEY (fdataid, fuseorgid)
);

CREATE TABLE IF NOT EXISTS t_hsas_attintegsumlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fintegrationquantity INT NOT NULL DEFAULT 0,
    fsuccessquantity INT NOT NULL DEFAULT 0,
    ffailquantity INT NOT NULL DEFAULT 0,
    fprocessstate VARCHAR(10) NOT NULL DEFAULT ' ',
    fwritebackfilequantity INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_hsas_attintegdetaillog (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_hsas_payschtpldetail (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT NOT NULL DEFAULT 0,
    fisenable VARCHAR(1) NOT NULL DEFAULT '0',
    fmsgtplid BIGINT NOT NULL DEFAULT 0,
    fmsgpushstep VARCHAR(10) NOT NULL DEFAULT ' ',
    fmsgpushnum VARCHAR(10) NOT NULL DEFAULT ' ',
    fmsgpushdaytype VARCHAR(10) NOT NULL DEFAULT ' ',
    fmsgpushtime VARCHAR(20) NOT NULL DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_hsas_payschtplreceiver (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fdetailid BIGINT NOT NULL DEFAULT 0,
    fbasedataid BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_hsbs_salaryitem (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) NOT NULL DEFAULT ' ',
    fname VARCHAR(200) NOT NULL DEFAULT ' ',
    funiquecode VARCHAR(50) NOT NULL DEFAULT ' ',
    fdatalength INT NOT NULL DEFAULT 0,
    fdataroundid BIGINT NOT NULL DEFAULT 0,
    fproratesummarytype VARCHAR(10) NOT NULL DEFAULT ' ',
    fdatatypeid BIGINT NOT NULL DEFAULT 0,
    fdataprecisionid BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_hsbs_salaryitem_l (
    fpkid VARCHAR(50) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL DEFAULT 0,
    flocaleid VARCHAR(20) NOT NULL DEFAULT ' ',
    fname VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_hsbs_datatype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fstoragetype VARCHAR(10) NOT NULL DEFAULT ' ',
    fshowtype VARCHAR(10) NOT NULL DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_hsbs_datatype_l (
    fpkid VARCHAR(50) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL DEFAULT 0,
    flocaleid VARCHAR(20) NOT NULL DEFAULT ' ',
    fname VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_hsbs_dataprecision (
    fid BIGINT NOT NULL PRIMARY KEY,
    fscale INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_hsbs_bizitem_u (
    fdataid BIGINT NOT NULL,
    fuseorgid BIGINT NOT NULL,
    PRIMARY KEY (fdataid, fuseorgid)
);
