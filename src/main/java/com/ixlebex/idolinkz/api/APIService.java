/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Every path is the same PHP entry
 * point with the action chosen by the `r` query value. Each method returns a Call that the caller
 * executes or enqueues. The body comes back either as a model object, decoded by whatever
 * converter the Retrofit instance carries, or as a raw ResponseBody for manual JSON parsing.
 * Several actions are declared twice, once typed and once raw, and sometimes with different field
 * sets. Because the paths start with a slash, Retrofit resolves them against the host root of the
 * client's base URL and ignores any path segment in that URL.
 */
package com.ixlebex.idolinkz.api;

import com.ixlebex.idolinkz.model.IdolList;
import com.ixlebex.idolinkz.model.OpenIdolChatRoom;
import com.ixlebex.idolinkz.model.avatarList;
import com.ixlebex.idolinkz.model.checkPremiumHost;
import com.ixlebex.idolinkz.model.enterPremiumHost;
import com.ixlebex.idolinkz.model.fetchTimeline;
import com.ixlebex.idolinkz.model.goLiveApproval;
import com.ixlebex.idolinkz.model.goLiveInit;
import com.ixlebex.idolinkz.model.latestNews;
import com.ixlebex.idolinkz.model.privateChat;
import com.ixlebex.idolinkz.model.privateMessage;
import com.ixlebex.idolinkz.model.sendPrivateChat;
import com.ixlebex.idolinkz.model.vipList;
import com.ixlebex.idolinkz.model.vipStatus;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIService {
    /**
     * Form-encoded POST of the user id and token; the parameter named new_token is sent under the
     * field name "token".
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/checkToken")
    Call<ResponseBody> postValidateToken(@Field("user_id") String user_id,
                                         @Field("token") String new_token);



    /**
     * Same action and same two fields as getUserProperties below; the two methods differ only in
     * their Java names, and both return the raw body.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/GetUserProperties")
    Call<ResponseBody> postUserProperties(@Field("user_id") String user_id, @Field("token") String new_token);

    /**
     * Duplicate of postUserProperties; callers can use either and the request is identical.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/GetUserProperties")
    Call<ResponseBody> getUserProperties(@Field("user_id") String user_ID, @Field("token") String token);

    /**
     * Despite the get prefix, this writes: it posts a status and a reason to SetLiveStatus and
     * returns the raw reply.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/SetLiveStatus")
    Call<ResponseBody> getLiveStatus(@Field("user_id") String user_id, @Field("status") String live_status, @Field("reason") String live_reason);

    /**
     * Parameterless GET whose body is left raw for the caller to parse.
     */
    @GET("/index.php?r=api/giftcollection")
    Call<ResponseBody> getGift();

    /**
     * GET decoded straight into a vipList model.
     */
    @GET("/index.php?r=api/vipList")
    Call<vipList> getVipList();

    /**
     * Field names here are upper case; the user_id argument travels as "USERNAME", so the server
     * receives whatever string the caller passes under that key.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/GoliveInit")
    Call<goLiveInit> getGoLive(@Field("USERNAME") String user_id, @Field("TOKEN") String token);

    /**
     * Same action as getGoLive but without the TOKEN field and with the body left as raw JSON.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/GoliveInit")
    Call<ResponseBody> getResultAsJSON(@Field("USERNAME") String user_id);

    /**
     * Query-string GET; user_id is appended to the URL rather than sent in a body.
     */
    @GET("/index.php?r=api/avatarList")
    Call<avatarList> getAvatarList(@Query("user_id") String user_id);

    //Fetch
    @GET("/index.php?r=api/StreamWall")
    Call<List<fetchTimeline>> getFetchTimeline(@Query("user_id") String user_id,@Query("visitor_id") String visitor_id);


    /**
     * Same StreamWall request as the typed list call above, returning the raw body so the caller
     * can handle JSON that does not fit a list of fetchTimeline.
     */
    @GET("/index.php?r=api/StreamWall")
    Call<ResponseBody> getFetchTimelineResponse(@Query("user_id") String user_id, @Query("visitor_id") String id);

    //Like
    @FormUrlEncoded
    @POST("/index.php?r=api/like")
    Call<ResponseBody> postLike(@Field("oid") String oid,
                                @Field("user_id") String user_id,
                                @Field("omodel") String omodel,
                                @Field("token") String token
    );

    /**
     * Mirror of the like call: same four form fields, posted to the unlike action.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/unlike")
    Call<ResponseBody> postUnlike(@Field("oid") String oid,
                                  @Field("user_id") String user_id,
                                  @Field("omodel") String omodel,
                                  @Field("token") String token
    );
    //POST STATUS
    @FormUrlEncoded
    @POST("/index.php?r=api/post")
    Call<ResponseBody> postStatusTimeline(@Field("user_id") String user_id,
                                          @Field("message") String message,
                                          @Field("fileList") String fileList,
                                          @Field("token") String token

    );

    //READ PRIVATE MESSAGE
    @FormUrlEncoded
    @POST("/index.php?r=api/privateMessageList")
    Call<privateMessage> getIsPrivate(@Field("user_id") String user_id,
                                      @Field("target_id") String target_id,
                                      @Field("token") String token,
                                      @Field("is_new_entry") String is_new_entry,
                                      @Field("limit") String limit,
                                      @Field("offset") String offset);



    //READ PRIVATE MESSAGE CHAT
    @FormUrlEncoded
    @POST("/index.php?r=api/privateMessageEntryList")
    Call<privateChat> getIsPrivateChat(@Field("message_id") String message_id,
                                       @Field("user_id") String user_id,
                                       @Field("token") String token,
                                       @Field("limit") String limit,
                                       @Field("max_entry_id") String max_entry_id,
                                       @Field("min_entry_id") String min_entry_id);


    //NEW PRIVATE MESSAGE
    @FormUrlEncoded
    @POST("/index.php?r=api/sendPrivateMessage")
    Call<sendPrivateChat> getIsSendPrivateChat(@Field("sender_id") String user_id,
                                               @Field("token") String token,
                                               @Field("recipient_id") String target_id,
                                               @Field("message") String message);


    //DELETE PRIVATE MESSAGE
    @FormUrlEncoded
    @POST("/index.php?r=api/deletePrivateMessage")
    Call<ResponseBody> postDeletePrivateMessage(@Field("user_id") String user_id,
                                                @Field("token") String token,
                                                @Field("message_id") String target_id);


    /**
     * Parameterless GET decoded into a latestNews model.
     */
    @GET("/index.php?r=api/LatestNews")
    Call<latestNews> getLatestNews();

    /**
     * POSTs a group_name to the LiveIdol action; getIdolList reaches the same action by GET with
     * no fields.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/LiveIdol")
    Call<IdolList> getFansList(@Field("group_name") String group_name);

    /**
     * Typed approval request carrying viewer limit and bank details; the raw variant below posts
     * to the same action with a different set of fields.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/GoLiveApproval")
    Call<goLiveApproval> getIsApproval(@Field("USER_ID") String user_id,
                                       @Field("IS_PRIVATE") String is_private,
                                       @Field("MAX_VIEWER") String max_viewer,
                                       @Field("BANK_NAME") String bank_name,
                                       @Field("BANK_ACCOUNT") String bank_account,
                                       @Field("ROOM_PRICE") String room_price
    );

    /**
     * Posts title, referral, location and private-location fields instead of the viewer and bank
     * fields of getIsApproval; the server gets only the fields of the method called.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/GoLiveApproval")
    Call<ResponseBody> getIsApprovalAsJSON(@Field("USER_ID") String user_id,
                                       @Field("IS_PRIVATE") String is_private,
                                       @Field("ROOM_PRICE") String room_price,
                                       @Field("TITLE_ROOM") String room_title,
                                       @Field("REFERRAL_ID") String room_referral_id,
                                       @Field("COUNTRY") String room_country,
                                       @Field("STATE") String room_state,
                                       @Field("CITY") String room_city,
                                       @Field("COORDINATE") String room_coordinat,
                                       @Field("PRIVATE_LOCATION") String private_location
    );



    /**
     * Posts user, idol and token; the reply is decoded into an OpenIdolChatRoom model.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/isKicked")
    Call<OpenIdolChatRoom> getIsKicked(@Field("user_id") String user_id,
                                       @Field("idol_id") String idol_id,
                                       @Field("token") String token
    );

    /**
     * Returns the raw reason list; postReportHost sends a reason_id together with the host id.
     */
    @GET("/index.php?r=api/ReportReasonList")
    Call<ResponseBody> getReportList();

    /**
     * Form POST without a token field, only the three ids.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/ReportHost")
    Call<ResponseBody> postReportHost(@Field("user_id") String user_id,
                                      @Field("host_id") String host_id,
                                      @Field("reason_id") String reason_id);

    /**
     * FriendList without a limit; getAllFriendList hits the same action with a limit added.
     */
    @GET("/index.php?r=api/FriendList")
    Call<ResponseBody> getFriendList(@Query("user_id") String user_id);

    /**
     * Limit is typed as a String and sent verbatim in the query string.
     */
    @GET("/index.php?r=api/FollowingList")
    Call<ResponseBody> getFriendFollowing(@Query("user_id") String user_id,
                                          @Query("limit") String limit);

    /**
     * Same shape as getFriendFollowing, against the follower action.
     */
    @GET("/index.php?r=api/FollowerList")
    Call<ResponseBody> getFriendFollower(@Query("user_id") String user_id,
                                         @Query("limit") String limit);

    /**
     * Same action as getFriendList plus the limit query value.
     */
    @GET("/index.php?r=api/FriendList")
    Call<ResponseBody> getAllFriendList(
            @Query("user_id") String user_id,
            @Query("limit") String limit
    );

    /**
     * Unlike the other friend lists this one is a form POST and carries the token.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/friendRequest")
    Call<ResponseBody> getFriendRequest(@Field("user_id") String user_id,
                                        @Field("token") String token,
                                        @Field("limit") String limit
    );

    /**
     * Parameterless GET returning the raw body.
     */
    @GET("/index.php?r=api/MainBanner")
    Call<ResponseBody> getHomeBanner();

    /**
     * GET form of LiveIdol with no group filter, decoded into IdolList.
     */
    @GET("/index.php?r=api/LiveIdol")
    Call<IdolList> getIdolList();

    /**
     * idol_id goes into the query string; the response is left raw.
     */
    @GET("/index.php?r=api/RequestSongList")
    Call<ResponseBody> getAllSongList(@Query("idol_id") String idol_id);

    /**
     * Parameterless GET returning the raw body.
     */
    @GET("/index.php?r=api/forbiddenWord")
    Call<ResponseBody> getForbiddenWords();

    /**
     * Posts sender, recipient, balance and token as form fields; all values are strings.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/SendLovecard")
    Call<ResponseBody> getSendLoveCard(@Field("from") String from,
                                       @Field("to") String to,
                                       @Field("balance") String balance,
                                       @Field("token") String token);

    /**
     * Like the GoliveInit calls, the user id is sent under the upper-case USERNAME key.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/GoLiveEndInfo")
    Call<ResponseBody> getGoLiveEnd(@Field("USERNAME") String user_id);


    /**
     * Raw-body twin of getCheckPremiumHost; both post only host_id to the same action.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/PremiumHost")
    Call<ResponseBody> getCheckPremiumHostAsJSON(@Field("host_id") String host_id);

    /**
     * Typed twin of getCheckPremiumHostAsJSON.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/PremiumHost")
    Call<checkPremiumHost> getCheckPremiumHost(@Field("host_id") String host_id);

    /**
     * Posts the visitor and host ids with no token.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/EnterPremiumRoom")
    Call<enterPremiumHost> getEnterPremiumHost(@Field("visitor_id") String visitor_id,
                                               @Field("host_id") String host_id);

    /**
     * Sends the session user, the ruid value and the token.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/profile")
    Call<ResponseBody> getUserProfile(@Field("user_id") String user_id,
                                      @Field("ruid") String ruid,
                                      @Field("token") String token);

    /**
     * GET with user_id in the query, decoded into a vipStatus model.
     */
    @GET("/index.php?r=api/vipStatus")
    Call<vipStatus> getVipStatus(@Query("user_id") String user_id);

    /**
     * Form POST of idol_id, with the response left raw.
     */
    @FormUrlEncoded
    @POST("/index.php?r=api/IdolMission")
    Call<ResponseBody> getIdolMission(@Field("idol_id") String idol_id);

    /**
     * Both ids go into the query string.
     */
    @GET("/index.php?r=api/IsSubscribedByUser")
    Call<ResponseBody> getCheckSubscription(@Query("user_id") String user_id, @Query("target_id") String target_id);

    /**
     * GET with user_id in the query, with the response left raw.
     */
    @GET("/index.php?r=api/topBillionaire")
    Call<ResponseBody> getTopBillionaire(@Query("user_id") String user_id);
}
