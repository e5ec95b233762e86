package com.ixlebex.idolinkz.config;

public class Constants {
    // All constants related to the whole android application

    public static final String M3U8="/index.m3u8";

    public static final String STREAM_SERVER_ADDR="http://203.0.113.58/mobile/";
    public static final String STREAM_SERVER_ADDR_RTMP="rtmp://203.0.113.58/live/";
    public static final int CONNECTION_TIME_OUT_SECS=45;
    public static final String SERVICE_INTENT_TOKEN_KEY="token_key";
    public static final String SENT_TOKEN_TO_SERVER="sentTokenToServer";
    public static final String REGISTRATION_COMPLETE="registrationComplete";
    public static final String CHAT_SERVER_PORT = "4300";
    public static final String CHAT_SERVER_URL = "http://beta.appserver.example:4300";

    public static final String PREFERENCE_NAME = "CRqKpyGjQg";

    // Play Services Resolution code
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // API Endpoints
    public static final String API_BASE_ADDR="http://beta.appserver.example";
    public static final String API_BASE_DOMAIN="/index.php?r=api/";
    public static final String API_BASE_URL="http://beta.appserver.example/index.php";
    public static final String API_BASE_URL_API="http://beta.appserver.example/index.php?r=api/";
    public static final String API_DEFAULT_PARAM_KEY="r";
    public static final String API_DEFAULT_PARAM_VALUE="api/";

    public static final String TOP_UP_URL="http://beta.appserver.example/index.php/topup/topup";

    public static final String API_MODUL_REGISTER="UserRegisterEmail";
    public static final String API_MODUL_LOGIN="LoginUser";
    public static final String API_MODUL_LOGIN_SOSMED="LoginSosmed";
    public static final String API_MODUL_PROFILE="profile";
    public static final String API_MODUL_GIFT="giftcollection";
    public static final String API_MODUL_TOPIDOL="topIdol";
    public static final String API_MODUL_TOPTALENTED="topTalented";
    public static final String API_MODUL_TOPBILLIONARE="topBillionaire";
    public static final String API_MODUL_CHECKGOLD="GiftCheckGold";
    public static final String API_MODUL_LOVECARD="CheckLovecard";
    public static final String API_MODUL_SENDLOVECARD="SendLovecard";
    public static final String API_REQUEST_LIVE_IDOL="LiveIdol";
    public static final String API_MODUL_CHECK_TOKEN = "checkToken";
        
    public static final String API_FRIEND_UNFOLLOW="UserUnSubscribe";
    public static final String API_FRIEND_FOLLOW="UserSubscribe";
    public static final String API_CHECK_SUBSCRIPTION="IsSubscribedByUser";

    public static final String API_REQUEST_FRIEND_FRIENDS="FriendList";
    public static final String API_REQUEST_FRIEND_REQ="friendRequest";
    public static final String API_REQUEST_FRIEND_FOLLOWING="FollowingList";
    public static final String API_REQUEST_FRIEND_FOLLOWER="FollowerList";
    public static final String API_REQUEST_TIMELINES="StreamWall";

    public static final String API_UPDATE_PROFILE="userEdit";
    public static final String API_USER_LOGOUT="logout";
    public static final String API_IS_KICKED="isKicked";
    public static final String API_POST_TIMELINE="post";
    public static final String API_UPLOAD_TIMELINE_IMG="UploadFilePost";

    public static final String API_SEARCH_USER_BY_USER_NAME="searchUserByUsername";


    public static final String API_GET_COMMENT_LIST="DetailPost";
    public static final String API_GET_FORBIDDEN_WORDS="forbiddenWord";
    public static final String API_GO_LIVE_INIT="GoliveInit";
    public static final String API_GO_LIVE_APPROVAL="GoLiveApproval";
    public static final String API_KICK_USER="kickUser";
    public static final String API_SET_LIVE_STATUS="SetLiveStatus";
    public static final String API_GO_LIVE_END_STREAM="GoLiveEndInfo";
    public static final String API_LIKE="like";
    public static final String API_UNLIKE="unlike";
    public static final String API_REQUEST_UPDATE_SONG="RequestSongList";
    public static final String API_REQUEST_SONG="RequestSong";
    public static final String API_SEND_COMMENT="Comment";


    public static final String API_GET_LATEST_NEWS="LatestNews";
    public static final String API_SEND_PRIVATE_MSG="sendPrivateMessage";
    public static final String API_GET_PRIVATE_CHAT="privateMessageEntryList";
    public static final String API_GET_PRIVATE_MSG="privateMessageList";
    public static final String API_SET_PRIVATE_CHAT_RETRIEVED="setPrivateMessageRetrievedStatus";
    public static final String API_DELETE_MESSAGE="deletePrivateMessage";


    public static final String API_VISITOR="visitor";
    public static final String API_ADD_FRIEND="friendAdd";
    public static final String API_CANCEL_FRIEND_REQ="friendCancelRequest";
    public static final String API_ACCEPT_FRIEND_REQ="friendAccept";
    public static final String API_UNFRIEND="friendUnfriend";
    public static final String API_UPLOAD_PP_IMG="PpUpload";
    public static final String API_UPLOAD_COVERPIC_IMG="CoverPictureUpload";

    public static final String API_GET_AVATAR="avatarList";
    public static final String API_PURCHASE_AVATAR="avatarPurchase";
    public static final String API_SET_ACTIVE_AVATAR="avatarSetActive";

    public static final String API_ENTER_PREMIUM_HOST="EnterPremiumRoom";
    public static final String API_CHECK_PREMIUM_HOST="PremiumHost";

    public static final String API_HOME_BANNER="MainBanner";

    public static final String API_POST_IDOL_MISSION="IdolMission";
    public static final String API_REPORT_REASON_LIST = "ReportReasonList";
    public static final String API_REPORT_HOST = "ReportHost";
    public static final String API_EDIT_COMMENT = "EditPost";
    public static final String API_DELETE_COMMENT = "DeleteComment";

    public static final String API_CHANGE_PASSWORD = "userChangePassword";
    public static final String API_DEACTIVATING_ACCOUNT="userDeactivate";

    public static final String API_GET_USER_PROPERTIES="GetUserProperties";

    public static final String API_CHECK_VIP_STATUS="vipStatus";
    public static final String API_PURCHASE_VIP="vipPurchase";
    public static final String API_GET_VIP_MONEY = "vipList";


    // Friend Status
    public static final String FRIEND_STATUS_BLOCKED ="BLOCKED";
    public static final String FRIEND_STATUS_WAITING ="REQUESTED";
    public static final String FRIEND_STATUS_FRIEND_REQUEST ="WAITING";
    public static final String FRIEND_STATUS_ACCEPTED ="FRIEND";
    public static final String FRIEND_STATUS_NOT_YET ="NOT_YET";

    //profile gender
    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_MALE = "male";

    //gift category
    public static final String GIFT_CATEGORY_1 = "1";
    public static final String GIFT_CATEGORY_2 = "2";
    public static final String GIFT_CATEGORY_3 = "3";
}
