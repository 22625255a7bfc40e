/*
 * Builds two Retrofit adapters against ApiConfig.API_URL that share one Gson converter. One
 * adapter's OkHttp client carries AuthInterceptor; the other uses a bare client. Seven service
 * interfaces, including a TokenService, come from the intercepted adapter, so they get the custom
 * User-Agent and the 401 token refresh. A second TokenService comes from the bare adapter for
 * token calls that skip both. getInstance lazily creates one shared instance, though the public
 * constructor can also build separate ones.
 */
package com.melrator.stream.ApiRetrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrator.stream.ApiRetrofit.Service.ChatService;
import com.melrator.stream.ApiRetrofit.Service.EventService;
import com.melrator.stream.ApiRetrofit.Service.FeedService;
import com.melrator.stream.ApiRetrofit.Service.ReelService;
import com.melrator.stream.ApiRetrofit.Service.StreamService;
import com.melrator.stream.ApiRetrofit.Service.TokenService;
import com.melrator.stream.ApiRetrofit.Service.UserService;
import com.melrator.stream.Common.ApiConfig;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * ServiceClient.java
 * This is a Retrofit API client for the app's services.
 */
public class ServiceClient {

  private ChatService chatService;
  private StreamService streamService;
  private UserService userService;
  private ReelService reelService;
  private TokenService tokenService;
  private TokenService unauthenticatedTokenService;
  private FeedService feedService;
  private EventService eventService;
  private static ServiceClient instance=null;

  /**
   * The instance is created on the first call and reused on later calls.
   */
  public static ServiceClient getInstance(){
    if(instance==null){
      instance=new ServiceClient();
    }
    return instance;
  }

  public ServiceClient() {

    Gson gson = new GsonBuilder()
            .create();

    OkHttpClient client = new OkHttpClient();
    // Only this client gets the interceptor, so only services built from adapter get the header
    // rewrite and token refresh.
    client.interceptors().add(new AuthInterceptor());

    // With no interceptors, requests go out with OkHttp's default User-Agent and a 401 comes back
    // untouched.
    OkHttpClient unauthenticatedClient = new OkHttpClient();


    RestAdapter.Builder builder = new RestAdapter.Builder()
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .setEndpoint(ApiConfig.API_URL)
        .setConverter(new GsonConverter(gson))
        .setClient(new OkClient(client));
    RestAdapter adapter = builder.build();

    RestAdapter.Builder unauthenticatedBuilder = new RestAdapter.Builder()
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .setEndpoint(ApiConfig.API_URL)
        .setConverter(new GsonConverter(gson))
        .setClient(new OkClient(unauthenticatedClient));
    RestAdapter unauthenticatedAdapter = unauthenticatedBuilder.build();

        // Customized adapter with Response Intercept
    chatService = adapter.create(ChatService.class);
    streamService = adapter.create(StreamService.class);
    userService = adapter.create(UserService.class);
    reelService = adapter.create(ReelService.class);
    tokenService = adapter.create(TokenService.class);
    feedService = adapter.create(FeedService.class);
    eventService=adapter.create(EventService.class);
    // The same interface as tokenService, but routed through the bare client.
    unauthenticatedTokenService = unauthenticatedAdapter.create(TokenService.class);
  }



  public ChatService getChatService() {
    return chatService;
  }

  public StreamService getStreamService() {
    return streamService;
  }

  public UserService getUserService() {
    return userService;
  }

  /**
   * Because this service goes through AuthInterceptor, a 401 here can itself trigger a token
   * refresh.
   */
  public TokenService getTokenService() { return tokenService;}
  public TokenService getUnauthenticatedTokenService() {
    return unauthenticatedTokenService;
  }

  public ReelService getReelService() {
    return reelService;
  }

  public FeedService getFeedService() {
    return feedService;
  }
  public EventService getEventService(){return eventService;}

}
