/*
 * Builds one shared Retrofit service for the app's REST backend and hands it out through a
 * synchronized singleton. The constructor installs a request interceptor, so every call made
 * through the service carries the device locale, the time zone and, when a fused location is
 * known, its coordinates as headers. Callers get the client with getInstance, then call getService
 * and invoke the asynchronous endpoint methods, each of which reports back through its callback.
 */
package cc.grizzly.knips.api;

import android.content.Context;
import android.location.Location;

import cc.grizzly.knips.api.objects.Comment;
import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.KnipsLocationListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.ResponseCallback;
import retrofit.RestAdapter;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public class RestClient {

	private final Context mContext;
	private final KnipsLocationListener mKnipsLocationListener;
	private static boolean mDebug = false;

	// SINGLETON
	private static RestClient mInstance = null;

	/**
	 * Assigned only in the constructor, so every caller of getService shares the same service
	 * proxy.
	 */
	private SSBService mService = null;

	/**
	 * Constructor for the single instance
	 */
	public RestClient(final Context context) {
		this.mContext = context;
		this.mKnipsLocationListener = KnipsLocationListener.getInstance(context);

		// Runs for each request just before it is sent, so the headers show the locale, zone and
		// location at call time rather than at construction. For example, a device set to US
		// English in Berlin sends locale en_US and timezone Europe/Berlin.
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestInterceptor.RequestFacade request) {
				request.addHeader("locale", Locale.getDefault().toString());
				request.addHeader("timezone", TimeZone.getDefault().getID());
				Location l = mKnipsLocationListener.getLastFusedLocation();
				// Without a location fix, the three coordinate headers are left out entirely
				// rather than sent empty.
				if (l != null) {
					request.addHeader("lat", String.valueOf(l.getLatitude()));
					request.addHeader("lng", String.valueOf(l.getLongitude()));
					request.addHeader("alt", String.valueOf(l.getAltitude()));
				}
			}
		};

		RestAdapter.Builder builder = new RestAdapter.Builder();
		// Every relative path in SSBService is resolved against this endpoint.
		builder.setRequestInterceptor(requestInterceptor).setEndpoint(
				Global.DEFAULT_REST_ENDPOINT);
		builder.setLogLevel(RestAdapter.LogLevel.NONE);
		RestAdapter restAdapter = builder.build();
		mService = restAdapter.create(SSBService.class);
	}

	/**
	 * Static method GetInstance to request the Singleton instance of this class
	 */
	public static synchronized RestClient getInstance(final Context context) {
		// Only the first caller's context is kept; contexts passed later are ignored because the
		// instance already exists.
		if (mInstance == null) {
			mInstance = new RestClient(context);
		}
		return mInstance;
	}

	/**
	 * Static method GetInstance to request the Singleton instance of this class
	 */
	public static synchronized RestClient getInstance(final Context context, boolean debug) {
		// The debug flag is applied only when this call creates the instance; once the instance
		// exists the argument is ignored, and setDebug is the way to change it.
		if (mInstance == null) {
            mDebug = debug;
			mInstance = new RestClient(context);
		}
		return mInstance;
	}


	public SSBService getService() {
		return mService;
	}

    public void setDebug(boolean debug) {
        mDebug = debug;
    }



	public interface SSBService {
		@GET("/missions/latest")
		public void getMottosLatest(@QueryMap Map<String, String> params,
				Callback<ArrayList<Topic>> cb);

		@GET("/missions/winners")
		public void getWinners(@QueryMap Map<String, String> params,
				Callback<ArrayList<Topic>> cb);

		/**
		 * page is put into the URL as text, so for mottoId 7 and page "2" the request goes to
		 * /mission/7/latest/2.
		 */
		@GET("/mission/{id}/latest/{page}")
		public void getMottoLatest(@Path("id") int mottoId,
				@Path("page") String page,
				@QueryMap Map<String, String> params,
				Callback<Topic> cb);

		@GET("/mission/{id}/best/{page}")
		public void getMottoMostLiked(@Path("id") int mottoId,
				@Path("page") String page,
				@QueryMap Map<String, String> params,
				Callback<Topic> cb);

		@GET("/mission/{id}/winners")
		public void getMottoWinners(@Path("id") int mottoId,
				@QueryMap Map<String, String> params,
				Callback<Topic> cb);

		@GET("/post/{id}/{me}")
		public void getPost(@Path("id") int postId,
				@Path("me") String methode,
				@QueryMap Map<String, String> params,
				Callback<Post> cb);

		@POST("/post/{id}/like")
		public void likePost(@Path("id") int postId,
				@QueryMap Map<String, String> params,
				Callback<Post> cb);

		@DELETE("/post/{id}/delete")
		public void deletePost(@Path("id") int postId,
				@QueryMap Map<String, String> params,
				Callback<Post> cb);

		@Multipart
		@POST("/post/{id}/flag")
		public void reportAbuse(@Path("id") int postId,
				@Part("description") String description,
				@QueryMap Map<String, String> params,
				Callback<Post> cb);

		@GET("/users/me")
		public void getMe(@QueryMap Map<String, String> params,
				Callback<User> cb);

		@GET("/post/{id}/comments")
		public void getComments(@Path("id") int postId,
				@QueryMap Map<String, String> params,
				Callback<ArrayList<Comment>> cb);

		@Multipart
		@POST("/post/{id}/comment")
		public void postComment(@Path("id") int postId,
				@QueryMap Map<String, String> params,
				@Part("comment") String comment,
				Callback<ArrayList<Comment>> cb);

		@DELETE("/comment/{id}")
		public void deleteComment(@Path("id") int commentId,
				@QueryMap Map<String, String> params,
				Callback<ArrayList<Comment>> cb);

		@GET("/password/reset")
		public void passwordReset(@QueryMap Map<String, String> params,
				Callback<Object> cb);

		/**
		 * ResponseCallback receives only the raw response, with no parsed body.
		 */
		@GET("/ping/resend")
		public void resendVerificationEmail(@QueryMap Map<String, String> params,
				ResponseCallback cb);


		/**
		 * Sends the mission id, description, tags and image file as separate multipart parts,
		 * along with the query parameters.
		 */
		@POST("/post/")
		@Multipart
		public void uploadPhoto(@QueryMap Map<String, String> params,
				@Part("mission_id") int missionID,
				@Part("description") String description,
				@Part("tags") String[] tags,
				@Part("file") TypedFile file, Callback<Post> cb);

		/**
		 * Unlike the other calls, the token goes in as a single access_token query parameter, and
		 * the fields to change are sent as form parts, one part per map entry.
		 */
		@POST("/user/")
		@Multipart
		public void updateUser(@Query("access_token") String token,
				@PartMap Map<String, String> fields,
				Callback<User> cb);

		@Multipart
		@POST("/user/")
		public void uploadProfileImage(
				@QueryMap Map<String, String> params,
				@Part("file") TypedFile file,
				Callback<User> cb);

		@Multipart
		@POST("/user/")
		public void updateGCM(
				@QueryMap Map<String, String> params,
				@Part("push_device") String pushDevice,
				@Part("push_key") String pushKey,
				Callback<User> cb);

		@Multipart
		@POST("/idea/")
		public void submitIdea(
				@QueryMap Map<String, String> params,
				@Part("description") String description,
				Callback<Object> cb);
	}

}
