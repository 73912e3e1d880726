-- Tables of the switch (MariaDB). Times are BIGINT epoch milliseconds; IPs kept as numbers are
-- big-endian IPv4 values (com.zenratix.utils.IPConvert). Per-period tables (base_<n>) are created
-- from their base with "create table ... like base".

-- ids and change times: getNextSequenceId allocates from table_NextID; writers bump
-- table_LastModificationTime, which RepositoryManager watches
create table if not exists vbSequencer (
  table_name varchar(64) not null primary key,
  table_NextID bigint not null default 0,
  table_LastModificationTime bigint not null default 0
);

-- numbered settings (com.zenratix.utils.RadiusConfiguration)
create table if not exists vbConfiguration (
  cfgKey bigint not null primary key,
  cfgValue varchar(255),
  cfgLastModificationTime bigint not null default 0
);

-- IMEI verification
create table if not exists vbGalmeTix (
  piID bigint not null primary key,
  piMSISDN varchar(64),
  piIMEI varchar(64),
  galmeTixLastModificationTime bigint not null default 0
);
create table if not exists vbMasterIMEI (
  masterIMEINo varchar(64) not null primary key
);

-- IVR languages, currencies and codecs
create table if not exists vbIVRLanguage (
  ivrLgID int not null primary key,
  ivrLgName varchar(32)
);
create table if not exists vbIVRCurrency (
  ivrCrID int not null primary key,
  ivrCrName varchar(32),
  ivrCrDesc varchar(128),
  ivrCrPaperCurrencyName varchar(64),
  ivrCrCoinCurrencyName varchar(64)
);
create table if not exists vbAudioCodec (
  codecID int not null primary key,
  codecNumber varchar(16),
  codecName varchar(32),
  codecPriority int
);

-- PIN batches
create table if not exists vbPinBatch (
  pbID bigint not null primary key,
  pbActivationTime bigint,
  pbType int,
  pbAllowMultiCall int,
  pbIsDeleted tinyint(1) not null default 0,
  pbAllowedSrcIPs varchar(1024),
  pbLastModificationTime bigint not null default 0
);

-- buddies: vbBuddyList_0 ... vbBuddyList_9 are made like vbBuddyList
create table if not exists vbBuddyList (
  blID bigint not null primary key,
  blSubscriberID bigint,
  blBuddyID bigint,
  blBuddyStatus int,
  blIsDeleted tinyint(1) not null default 0,
  blBuddyName varchar(128),
  blSendIMSeenNotification int default 1,
  blSendProfilPicChangeNotification int default 1,
  blSendPresenceNotification int default 1,
  blLastModificationTime bigint not null default 0,
  key (blSubscriberID)
);
create table if not exists vbBuddyList_0 like vbBuddyList;
create table if not exists vbBuddyList_1 like vbBuddyList;
create table if not exists vbBuddyList_2 like vbBuddyList;
create table if not exists vbBuddyList_3 like vbBuddyList;
create table if not exists vbBuddyList_4 like vbBuddyList;
create table if not exists vbBuddyList_5 like vbBuddyList;
create table if not exists vbBuddyList_6 like vbBuddyList;
create table if not exists vbBuddyList_7 like vbBuddyList;
create table if not exists vbBuddyList_8 like vbBuddyList;
create table if not exists vbBuddyList_9 like vbBuddyList;
create table if not exists vbPendingSubscriberList (
  slID bigint not null primary key,
  slPinNO varchar(64),
  slSubscriberID bigint,
  slIsDeleted tinyint(1) not null default 0,
  slLastModificationTime bigint not null default 0
);

-- IP black and white list, and the refused requests
create table if not exists vbWhiteOrBlackListIps (
  wbId bigint not null primary key,
  wbIpWithCIDR varchar(64),
  wbStartIP bigint,
  wbEndIP bigint,
  wbIPType int,
  wbIsDeleted tinyint(1) not null default 0,
  wbLastModificationTime bigint not null default 0
);
create table if not exists vbBlackListActivity (
  blaID bigint not null primary key,
  blaIP varchar(64),
  blaActivityType int,
  blaFromUser varchar(128),
  blaTime bigint
);

-- other switches serving registrations
create table if not exists vbRegistrar (
  regIP varchar(64),
  regPort int
);

-- SIP message log, one table a week (vbSIPMessageLogger_<n>)
create table if not exists vbSIPMessageLogger (
  msgID bigint not null primary key,
  msgpktTimeStamp bigint,
  msgFromUser varchar(128),
  msgToUser varchar(128),
  msgMessageType int,
  msgEvent varchar(255)
);

-- voicemail inbox
create table if not exists vbVmInbox (
  viID bigint not null primary key,
  viSender bigint,
  viReceiver bigint,
  viReceivedTime bigint,
  viIsDeleted tinyint(1) not null default 0,
  viFileName varchar(255),
  viReadTime bigint,
  viLastModificationTime bigint not null default 0
);

-- media QoS reports
create table if not exists vbMediaDetails (
  mdCallID varchar(255),
  mdOrgMOS double, mdOrgRFactor double, mdOrgJitterBufferDelay double, mdOrgPropagationDelay double,
  mdOrgCodecType int, mdOrgPacketLossPercentage double, mdOrgLowestSeq int, mdOrgHighestSeq int,
  mdOrgTotalPacketReceived bigint, mdOrgPtime int, mdSrcMediaIP varchar(64),
  mdTerMOS double, mdTerRFactor double, mdTerJitterBufferDelay double, mdTerPropagationDelay double,
  mdTerCodecType int, mdTerPacketLossPercentage double, mdTerLowestSeq int, mdTerHighestSeq int,
  mdTerTotalPacketReceived bigint, mdTerPtime int, mdTerMediaIP varchar(64),
  mdCalculationTime bigint,
  key (mdCalculationTime)
);

insert ignore into vbSequencer(table_name) values
  ('vbConfiguration'), ('vbIVRLanguage'), ('vbIVRCurrency'), ('vbCodecPriority'), ('vbGalmeTix'), ('vbPinBatch'), ('vbPendingSubscriberList'), ('vbWhiteOrBlackListIps'),
  ('vbVmInbox'), ('vbBuddyList_0'), ('vbBuddyList_1'), ('vbBuddyList_2'), ('vbBuddyList_3'), ('vbBuddyList_4'),
  ('vbBuddyList_5'), ('vbBuddyList_6'), ('vbBuddyList_7'), ('vbBuddyList_8'), ('vbBuddyList_9');
