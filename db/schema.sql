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

-- CDRs and call records (billing writers and watchers). The CDR tables of a 30-day period n =
-- disconnectTime / 2592000000 (vbSuccessfulCDR_<n>, ...) are made like their base. The files are
-- loaded with "load data" without a column list, so vbSuccessfulCDR, vbResellerCDR and vbFailedCDR
-- have their columns in the order of the CSV lines.
create table if not exists vbSuccessfulCDR (
  cdrID bigint not null primary key,
  orgIPAddress bigint, nasIPAddress bigint, terIPAddress bigint,
  userName varchar(128), callingStationID varchar(64),
  orgClientAccountID bigint, terClientAccountID bigint,
  incomingCallingID varchar(64), outgoingCallingID varchar(64),
  calledStationID varchar(64), accessNumber varchar(64),
  setupTime bigint, connectTime bigint, disconnectTime bigint, sessionTime bigint,
  orgDestCode varchar(64), orgRateID bigint, orgBilledDuration int, orgBilledAmount double,
  terDestCode varchar(64), terRateID bigint, terBilledDuration int, terBilledAmount double,
  orgCodec varchar(32), terCodec varchar(32),
  disconnectCauseCode int, pdd bigint,
  uniqueStr varchar(255), acctSessionID varchar(128),
  orgPort int, terPort int, clientPackageID bigint, callType int,
  overheadDuration int, overheadBillingAmount double, overheadChargeDesc varchar(255),
  originalSrcIP bigint, originalSrcPort int, orgMediaIP bigint, terMediaIP bigint,
  -- the writer leaves this field of its lines empty
  reserved varchar(16),
  isProxyCall tinyint(1),
  unique key (uniqueStr),
  key (acctSessionID)
);
create table if not exists vbResellerCDR (
  id bigint not null primary key,
  cdrID bigint, accountID bigint, childAccountID bigint,
  connectTime bigint, disconnectTime bigint,
  destCode varchar(64), billedDuration int, billedAmount double, rateID bigint,
  key (cdrID)
);
create table if not exists vbFailedCDR (
  cdrID bigint not null primary key,
  orgIPAddress bigint, nasIPAddress bigint, terIPAddress bigint,
  userName varchar(128), callingStationID varchar(64),
  orgClientAccountID bigint, terClientAccountID bigint,
  incomingCallingID varchar(64), outgoingCallingID varchar(64),
  calledStationID varchar(64), accessNumber varchar(64),
  setupTime bigint, disconnectTime bigint,
  orgDestCode varchar(64), terDestCode varchar(64),
  orgCodec varchar(32), terCodec varchar(32),
  disconnectCauseCode int,
  uniqueStr varchar(255), acctSessionID varchar(128),
  orgPort int, terPort int, callType int,
  originalSrcIP bigint, originalSrcPort int, orgMediaIP bigint, terMediaIP bigint,
  isProxyCall tinyint(1),
  unique key (uniqueStr),
  key (acctSessionID)
);
-- calls refused by authorisation (causes 801-818)
create table if not exists vbAuthFailedCDR like vbFailedCDR;
create table if not exists vbDIDCallCost (
  cdrID bigint,
  dccDidNo varchar(64),
  dccOrgRateID bigint, dccOrgCost double,
  dccTerRateID bigint, dccTerCost double,
  dccCallDuration int, dccDisconnectTime bigint,
  key (cdrID)
);
-- running calls, one row per leg (billing.ActiveCall)
create table if not exists vbActiveCall (
  acSessionID varchar(128) not null,
  acCalledNumber varchar(64) not null,
  acUserName varchar(128), acCallingStationID varchar(64),
  acOrgIPAddress varchar(64), acNasIPAddress varchar(64), acTerIPAddress varchar(64),
  acOrgClientAccountID bigint, acTerClientAccountID bigint,
  acRouteID bigint, acOrgRateID bigint, acOrgDestCode varchar(64),
  acSetupTime bigint, acConnectTime bigint,
  primary key (acSessionID, acCalledNumber)
);
-- call events (util.logger.EventLogger); status 1 dialing, 2 connected, 3 failed, 4 rejected, 5 over
create table if not exists vbCallEvent (
  ceID bigint not null auto_increment primary key,
  ceSessionID varchar(128),
  ceOrgClientAccountID bigint, ceTerClientAccountID bigint,
  ceDialedNumber varchar(64),
  ceCallStatus int, ceMessage varchar(255), ceCause int,
  ceResellerID bigint,
  ceTime bigint,
  key (ceSessionID)
);
insert ignore into vbSequencer(table_name) values ('vbStop_Accounting_Request'), ('vbResellerCDR');

-- clients, caller IDs, PINs, routes, rates, packages, DIDs, gateways (client.*, pin.*, callroute.*,
-- billing.RateRepository, clientpackage, did, gateway, fnf, portability, com.zenratix.SharedSecret).
-- A client's calls are rated by the rates of its rate plan clRatePlanID (vbRate.rateRatePlanID).
create table if not exists vbClient (
  clAccountID bigint not null primary key,
  clCustomerID varchar(64),
  clCustomerType int not null default 0,
  clParentAccountID bigint not null default -1,
  clPassword varchar(64),
  clAuthByPIN tinyint(1) not null default 1,
  clIVRCurrency int not null default 0,
  clMaxConcurrentCall int not null default 0,
  clVideoEnabled tinyint(1) not null default 0,
  clCreditLimit double not null default 0,
  clANIAsCallBackCallerID int not null default 1,
  clRatePlanID bigint not null default -1,
  clBlocked tinyint(1) not null default 0,
  clIsDeleted tinyint(1) not null default 0,
  clLastModificationTime bigint not null default 0
);
create table if not exists vbClientDetails (
  cdClientAccountID bigint not null primary key,
  cdIsDeleted tinyint(1) not null default 0,
  cdLastModificationTime bigint not null default 0
);
create table if not exists vbClientBalance (
  cbAccountID bigint not null primary key,
  cbBalance double not null default 0,
  cbPackageBalance double not null default 0,
  cbLastModificationTime bigint not null default 0
);
create table if not exists vbClientKeys (
  ckAccountID bigint not null,
  ckPrivateKey text, ckPublicKey text, ckRandomSeed text,
  ckLastModificationTime bigint not null default 0,
  ckp text, ckq text,
  key (ckAccountID)
);
create table if not exists vbCallerID (
  ciID bigint not null primary key,
  ciCallerIDCode varchar(64),
  ciAccountID bigint,
  ciIsDeleted tinyint(1) not null default 0,
  ciLastModificationTime bigint not null default 0
);
-- ciType: 1 originating, 2 terminating, 3 both
create table if not exists vbCallingID (
  ciID bigint not null primary key,
  ciAccountID bigint,
  ciCallingIDCode varchar(64),
  ciType int not null default 3,
  ciIsDeleted tinyint(1) not null default 0,
  ciLastModificationTime bigint not null default 0
);
create table if not exists vbPin (
  pinAccountID bigint not null primary key,
  pinNO varchar(64),
  pinSerialNo varchar(64),
  pinBatchID bigint,
  pinActivationTime bigint not null default 0,
  pinFirstUseTime bigint not null default -1,
  pinExpirationTime bigint not null default 0,
  pinLastRegistrationTime bigint not null default 0,
  pinLastRegSwitchID int not null default 0,
  onlineStatus varchar(64),
  note varchar(255),
  pinLastModificationTime bigint not null default 0,
  pinIsDeleted tinyint(1) not null default 0,
  key (pinNO)
);
create table if not exists vbRatePlanClientPermission (
  rpAccountID bigint,
  rpRatePlanID bigint
);
create table if not exists vbClientMultiRatePlan (
  cmrpAccountID bigint,
  cmrpRatePlanID bigint,
  cmrpIsDeleted tinyint(1) not null default 0,
  cmrpLastModificationTime bigint not null default 0
);
-- ratePerMin is charged per rateMinInSecond seconds; billed seconds are whole ratePulse seconds
create table if not exists vbRate (
  rateID bigint not null primary key,
  rateRatePlanID bigint not null,
  rateDestCode varchar(32) not null,
  ratePerMin double not null default 0,
  rateMinInSecond int not null default 60,
  ratePulse int not null default 1,
  rateIsDeleted tinyint(1) not null default 0,
  rateLastModificationTime bigint not null default 0,
  key (rateRatePlanID)
);
-- rtCallerIDTranslation: "callerIDPrefix:replacement;..." ("*" any caller, '?' a random digit)
create table if not exists vbRoute (
  rtID bigint not null primary key,
  rtclAccountID bigint,
  rtPrefix varchar(32),
  rtCallerIDTranslationEnable int not null default 0,
  rtCallerIDTranslation varchar(255),
  rtIP varchar(64),
  rtPort int not null default 5060,
  rtPassword varchar(64),
  rtIsDeleted tinyint(1) not null default 0,
  rtLastModificationTime bigint not null default 0
);
create table if not exists vbStopFailOverCodes (
  sfcCode int not null primary key,
  sfcIsDeleted tinyint(1) not null default 0,
  sfcLastModificationTime bigint not null default 0
);
create table if not exists vbRouteACDASR (
  raRouteID bigint not null primary key,
  raTotalCalls bigint not null default 0,
  raConnectedCalls bigint not null default 0,
  raTotalDuration bigint not null default 0,
  raLastModificationTime bigint not null default 0
);
-- pkType 1 money, else seconds
create table if not exists vbPackage (
  pkID bigint not null primary key,
  pkType int not null default 1,
  pkPrice double not null default 0,
  pkContent double not null default 0,
  pkValidityDays int not null default 30,
  pkIsDeleted tinyint(1) not null default 0,
  pkLastModificationTime bigint not null default 0
);
create table if not exists vbDIDOutgoing (
  ogID bigint not null primary key,
  ogNO varchar(64),
  ogType int not null default 0,
  ogBuyingRateID bigint not null default -1,
  ogIsDeleted tinyint(1) not null default 0,
  ogAddedBy bigint,
  ogIsAssigned int not null default 0,
  ogLastModificationTime bigint not null default 0
);
create table if not exists vbDIDOutgoingClient (
  ogcID bigint not null primary key,
  ogcDIDID bigint,
  ogcAccountID bigint,
  ogcAssignedNumber varchar(64),
  ogcStatus int not null default 0,
  ogcRateID bigint not null default -1,
  ogcIsDeleted tinyint(1) not null default 0,
  ogcLastModificationTime bigint not null default 0
);
-- drType 2 flat per call, 3 per minute
create table if not exists vbDIDRate (
  drID bigint not null primary key,
  drType int not null,
  drCost double not null default 0,
  drIsDeleted tinyint(1) not null default 0,
  drLastModificationTime bigint not null default 0
);
-- gtType: gateway category (1 and 5 BDIX/ICX)
create table if not exists vbGtway (
  gtID bigint not null primary key,
  gtAccountID bigint,
  gtIP varchar(64),
  gtType int not null default 0,
  gtIsDeleted tinyint(1) not null default 0,
  gtLastModificationTime bigint not null default 0
);
create table if not exists vbGatewayPINPermission (
  accountID bigint
);
create table if not exists vbFNF (
  fnfID bigint not null primary key,
  fnfAccountID bigint,
  fnfNumber varchar(64),
  fnfIsDeleted tinyint(1) not null default 0,
  fnfLastModificationTime bigint not null default 0
);
create table if not exists vbPortabilitySubscription (
  psNumber varchar(64) not null primary key,
  psExpirationTime bigint not null,
  psIsDeleted tinyint(1) not null default 0,
  psLastModificationTime bigint not null default 0
);
-- switch nodes by signalling address; ssID goes into vbPin.pinLastRegSwitchID
create table if not exists vbSharedSecret (
  ssID bigint not null primary key,
  ssIP varchar(64),
  ssPort int,
  ssIsDeleted tinyint(1) not null default 0,
  ssLastModificationTime bigint not null default 0
);
insert ignore into vbSequencer(table_name) values
  ('vbClient'), ('vbClientBalance'), ('vbClientKeys'), ('vbCallerID'), ('vbCallingID'), ('vbPin'), ('vbRate'), ('vbRoute'),
  ('vbStopFailOverCodes'), ('vbPackage'), ('vbDIDOutgoing'), ('vbDIDOutgoingClient'), ('vbDIDRate'), ('vbGtway'), ('vbFNF'),
  ('vbPortabilitySubscription'), ('vbSharedSecret');

-- voicemail mailboxes, IVR menus and mail templates (voicemail.VoiceMailDAO, util.IVRStateRepository,
-- mail.MailContentReaderRepository). vuWhenToForwardToVoiceMail: one flag per byte, lowest first:
-- always, unreachable, unanswered, busy. imKey: the DTMF key ("*", "#" for a digit stream, or the
-- 1/0 result of an internal function).
create table if not exists vbVmUser (
  vuID bigint not null primary key,
  vuAccountID bigint not null,
  vuStatus int not null default 1,
  vuPassword varchar(32),
  vuAutoDeleteOldMail tinyint(1) not null default 0,
  vuWhenToForwardToVoiceMail bigint not null default 0,
  vuForwardToEmail int not null default 0,
  vuEmailID varchar(255),
  vuLastModificationTime bigint not null default 0,
  unique key (vuAccountID)
);
create table if not exists vbIVRState (
  imServiceID int not null,
  imState int not null,
  imKey varchar(16) not null,
  imNextState int not null,
  imActionType int not null,
  imFunctionName int not null default 0,
  imFileToPlay varchar(255),
  imHasDTMFStream tinyint(1) not null default 0,
  primary key (imServiceID, imState, imKey)
);
create table if not exists vbMailContent (
  mcAlertID bigint not null primary key,
  mcSubject varchar(255),
  mcContent text
);
insert ignore into vbSequencer(table_name) values ('vbVmUser'), ('vbIVRState'), ('vbMailContent');

-- presence, IM and group chat (presence.*, util.BuddyUtil, registrar.BuddyAndSubscriptionProcessor,
-- registrar.PushURLUpdater, im.IMHistoryDAO, im.e2e). imhSessionID: srcCallID;srcUser;srcFromTag;
-- srcTimeStamp;terUser. imhDeliveryStatus: -1 scheduled, 0 sent, 1 delivered, 2 acknowledged,
-- 3 failed, 4 read, 5 read acknowledged, 6 deleted. Pending subscriptions are spread over
-- vbPendingSubscriberList_0 ... _99 (last 8 digits % 100). pnExpirationTime is in epoch seconds.
create table if not exists vbIMMessageHistory (
  imhID bigint not null primary key,
  imhServerIpAddress bigint,
  imhSessionID varchar(512),
  imhOrgClientID bigint,
  imhTerClientID bigint,
  imhReceivedTime bigint not null default 0,
  imhMessage text,
  imhTerCallID varchar(128),
  imMultiPart text,
  imhGroupID bigint not null default -1,
  imhSrcTimeStamp bigint not null default 0,
  imhFutureTimeStamp bigint not null default 0,
  imhSrcIP bigint,
  imhSrcPort int,
  imhBurnAfter int not null default 0,
  imhDeliveryStatus smallint not null default 0,
  imAdditionalInfo varchar(255),
  imhMessageOwn text,
  imhSrcIMEI varchar(64),
  imhEditCount int not null default 0,
  imhDeliveryTime bigint not null default 0,
  imhReadTime bigint not null default 0,
  key (imhTerCallID), key (imhOrgClientID), key (imhTerClientID)
);
create table if not exists vbIMEditedMessage (
  imemID bigint not null primary key,
  imemHistoryID bigint,
  imemTime bigint,
  imemMessage text
);
-- operator broadcasts, written by the administration; one history row per recipient
create table if not exists vbIMBroadCastInfo (
  imbciID int not null primary key,
  imbciFromCallerID varchar(255),
  imbciMessageContent text,
  imbciCountryID int not null default 0,
  imbciUserStatusType tinyint not null default 0,
  imbciSendingTime bigint not null default 0,
  imbciExpireTime bigint not null default 0,
  imbciIsDeleted tinyint(1) not null default 0,
  imbciBroadcastState int not null default 0,
  imbciTotalSentUser int not null default 0
);
create table if not exists vbIMBroadCastHistory (
  imbchIMBroadCastInfoID int not null,
  imbchTerClientID bigint not null,
  imbchTerCallID varchar(128) not null default '',
  imbchDeliveryStatus smallint not null default 0,
  imbchDeliveryTime bigint not null default 0,
  key (imbchIMBroadCastInfoID), key (imbchTerClientID), key (imbchTerCallID)
);
-- pnURL: <type>;<OS>;<token>
create table if not exists vbPushNotificationURL (
  pnID bigint not null primary key,
  pnUserName varchar(64),
  pnURL varchar(1024),
  pnLastModificationTime bigint not null default 0,
  key (pnUserName)
);
create table if not exists vbPushNotificationLog (
  pnID bigint not null primary key,
  pnFromUser varchar(255),
  pnToUser varchar(64),
  pnURL varchar(1024),
  pnMessage text,
  pnType int,
  pnTerCallID text,
  pnExpirationTime bigint
);
create table if not exists vbProfilePicture (
  ppAccountID bigint not null primary key,
  ppProfilePicture varchar(1024),
  ppHash varchar(255),
  ppLastmodificationTime bigint not null default 0
);
create table if not exists vbPendingSubscriberList_0 (
  slID bigint not null primary key,
  slPinNO varchar(20),
  slSubscriberID bigint,
  slBuddyName varchar(128),
  slPhoneSuffix int,
  slIsDeleted tinyint(1) not null default 0,
  key (slPhoneSuffix)
);
delimiter //
begin not atomic
  for i in 1..99 do
    execute immediate concat('create table if not exists vbPendingSubscriberList_', i, ' like vbPendingSubscriberList_0');
  end for;
end //
delimiter ;
-- pnNotificationType 2, 48 (account deleted); pnStatus 0 pending, 1 handled
create table if not exists vbPendingNotification (
  pnId bigint not null primary key,
  pnCustomerID varchar(64),
  pnBuddyID bigint,
  pnNotificationType int,
  pnEventTime bigint,
  pnStatus int not null default 0,
  key (pnBuddyID)
);
-- gcGroupType 0 private, 1 public, 3 broadcast; gcCreator is a PIN. gcpnActionType 0 created or
-- added, 2 members added, 3 removed, 5 topic (gcpnMembers holds it), 10 admin added, 11 removed
create table if not exists vbGroupChat (
  gcID bigint not null primary key,
  gcTopic varchar(255),
  gcCreator varchar(64),
  gcGroupType int not null default 1,
  gcPrivateKey text,
  gcPublicKey text,
  gcRandomSeed text
);
create table if not exists vbGroupChatDetails (
  gcdID bigint not null primary key,
  gcdGroupId bigint,
  gcdMemberId bigint,
  gcdIsMemberActive tinyint(1) not null default 1,
  gcdIsAdmin tinyint(1) not null default 0,
  key (gcdGroupId), key (gcdMemberId)
);
create table if not exists vbGroupChatPendingNotification (
  gcpnID bigint not null primary key,
  gcpnGroupID bigint,
  gcpnMemberID bigint,
  gcpnTimestamp bigint,
  gcpnActionType tinyint,
  gcpnMembers text,
  gcpnActionPerformedBy varchar(64),
  gcpnIsDeleted tinyint(1) not null default 0,
  key (gcpnMemberID)
);
-- end-to-end keys of each device (a negative udID marks a deleted row)
create table if not exists userDevices (
  udID bigint not null primary key,
  pinAccountID bigint,
  deviceUniqueKey varchar(128),
  identitykey text,
  signatureKey text,
  signedPreKey text,
  lastSeen bigint not null default 0,
  lastModificationTime bigint not null default 0
);
insert ignore into vbSequencer(table_name) values ('vbPushNotificationURL'), ('vbProfilePicture'), ('userDevices');

-- registrar: registration history (billing.PinFirtUseTimeUpdater, monthly vbRegistrationHistory_YYYY_MM)
-- and the registration packet log (util.logger.RegistraionLogger, weekly vbRegisterPacket_<ms/604800000>;
-- pktDirection 0 received, 2 sent; pktType the request code or status)
create table if not exists vbRegistrationHistory (
  rghID bigint not null primary key,
  rghClientID bigint,
  rghTime bigint,
  rghIP bigint,
  rghPort int,
  rghLatitude bigint,
  rghLongitude bigint
);
create table if not exists vbRegisterPacket (
  pktID bigint not null primary key,
  pktCallID varchar(255),
  pktTimeStamp bigint,
  pktDirection smallint,
  pktRemoteIP bigint,
  pktRemotePort int,
  pktSwitchIP bigint,
  pktSwitchPort int,
  pktContent text,
  pktType int
);

-- conference calls (conf.ConfUtil): ccConfType 0 single, 1 guided; ccCallEndTime 0 while running;
-- ccdMemberStatus 0 notified, 1 joined, 2 left; ccdMemberJoinedType 0 audio, 1 video
create table if not exists vbConfCall (
  ccID bigint not null primary key,
  ccGroupID bigint,
  ccInitiatorID bigint,
  ccConfSetupTime bigint,
  ccConfType int not null default 0,
  ccCallStartTime bigint not null default 0,
  ccCallEndTime bigint not null default 0,
  key (ccGroupID)
);
create table if not exists vbConfCallDetails (
  ccdID bigint not null primary key,
  ccdConfID bigint,
  ccdMemberID bigint,
  ccdMemberStatus int not null default 0,
  ccdMemberJoinedType int not null default 0,
  key (ccdConfID)
);
insert ignore into vbSequencer(table_name) values ('vbConfCall'), ('vbConfCallDetails');

-- IVR menus (messageprocessor.DTMFProcessorImpl): a callback request per client (a callback
-- answered within two minutes of it calls cbrDialNumber); the default IVR language; the voicemail
-- menu (service 1, voicemail.VoiceMailProcessor): 0 the mailbox PIN and '#', 1 its check, 2 the
-- next unread message, 3 and 4 '1' for the one after, 5 the end.
create table if not exists vbCallBackRequest (
  cbrSrcClientID bigint not null primary key,
  cbrDialNumber varchar(64),
  cbrRequestTime bigint not null default 0
);
insert ignore into vbIVRLanguage(ivrLgID, ivrLgName) values (1, 'en');
insert ignore into vbIVRState(imServiceID, imState, imKey, imNextState, imActionType, imFunctionName, imFileToPlay, imHasDTMFStream) values
  (1, 0, '#', 1, 1002, 5007, null, 1),
  (1, 1, '0', 0, 1006, 0, 'invalid-password-please-try-again', 0),
  (1, 1, '1', 2, 1002, 5009, null, 0),
  (1, 2, '1', 3, 1001, 5004, null, 0),
  (1, 3, '1', 4, 1006, 0, 'press-1-for-next-message', 0),
  (1, 4, '1', 2, 1002, 5009, null, 0),
  (1, 2, '0', 5, 1001, 0, 'no-more-messages', 0),
  (1, 5, '0', 0, 1011, 0, null, 0);

-- debug packet log (util.logger.PacketLogger, DB setting 20): one table a day, vbPacket_<ms/86400000>.
-- pktDirection 0 in from org, 1 in from ter, 2 out to org, 3 out to ter. The CSV writer puts 0 and 1
-- in the two reserved columns, whose meaning the source does not tell.
create table if not exists vbPacket (
  pktID bigint not null primary key,
  pktCallID varchar(255),
  pktTimeStamp bigint,
  pktDirection smallint,
  pktRemoteIP bigint,
  pktRemotePort int,
  pktSwitchIP bigint,
  pktSwitchPort int,
  pktReserved1 int not null default 0,
  pktReserved2 int not null default 1,
  pktContent text
);

-- packages and call forwarding (short codes 79 and 78, messageprocessor.DTMFProcessorImpl,
-- billing.AuthProcessorImpl). vbPackage.pkContent: money (pkType 1) or seconds. A subscription
-- pays pkPrice from cbBalance and is a vbPackageHistory row until pkgExpiryTime; calls are charged
-- to its unused balance or seconds. cfForwardedNumber null: no forward.
create table if not exists vbPackageHistory (
  pkgHistoryID bigint not null primary key,
  pkgAccountID bigint not null,
  pkgPackageID bigint not null,
  pkgUnusedBalance double not null default 0,
  pkgUnusedSeconds int not null default 0,
  pkgExpiryTime bigint not null default 0,
  pkgLastModificationTime bigint not null default 0,
  key (pkgAccountID)
);
create table if not exists vbCallForward (
  cfAccountID bigint not null primary key,
  cfForwardedNumber varchar(64),
  cfLastModificationTime bigint not null default 0
);
insert ignore into vbSequencer(table_name) values ('vbPackageHistory'), ('vbCallForward');
