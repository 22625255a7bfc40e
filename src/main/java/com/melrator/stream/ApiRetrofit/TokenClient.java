/*
 * Builds a Retrofit TokenService on a plain OkHttp client with no interceptor, so AuthInterceptor
 * can call it without re-entering itself. Its error handler turns each RetrofitError into a
 * TokenException. The message is USER_BANNED when the error body parses to an ErrorEvent with that
 * code, and UNKNOWN otherwise, and AuthInterceptor branches on that message. getInstance lazily
 * creates one shared instance.
 */
package com.melrator.stream.ApiRetrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrator.stream.ApiRetrofit.Service.TokenService;
import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.Model.ErrorEvent;
import com.squareup.okhttp.OkHttpClient;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * TokenClient - A retrofit client for authenticating
 * and refreshing OAuth tokens.
 *
 */
public class TokenClient {
  private TokenService tokenService;
  private static TokenClient instance=null;

  public static TokenClient getInstance(){
    if(instance==null){
      instance=new TokenClient();
    }
    return instance;
  }



  public TokenClient() {

    Gson gson = new GsonBuilder()
        .create();

    OkHttpClient client = new OkHttpClient();

    RestAdapter.Builder builder = new RestAdapter.Builder()
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .setEndpoint(ApiConfig.API_URL)
        .setConverter(new GsonConverter(gson))
        .setClient(new OkClient(client))
        .setErrorHandler(new ErrorHandler() {
          @Override
          public Throwable handleError(RetrofitError cause) {
            String key = "UNKNOWN";
            try {
              // Any exception here, including a null ErrorEvent or a body that is not JSON, falls
              // to the catch and yields UNKNOWN.
              ErrorEvent error = (ErrorEvent) cause.getBodyAs(ErrorEvent.class);
              if(error.getErrorCode()!=null&&error.getErrorCode().equals("USER_BANNED")){
                key="USER_BANNED";
                return new TokenException(key);
              }else{
                return new TokenException("UNKNOWN");
              }
            }catch(Exception e){
              // TO STOP FORCE CLOSES IF ERROR ISN'T FORMATTED AS JSON
              return new TokenException("UNKNOWN");
            }
          }
        });
    RestAdapter adapter = builder.build();

    tokenService = adapter.create(TokenService.class);
  }

  /**
   * An inner, non-static class, so each instance needs an enclosing TokenClient, which the
   * anonymous handler supplies.
   */
  public class TokenException extends Exception{
    public TokenException(String message){
      super(message);
    }
  }

  public TokenService getTokenService(){
    return tokenService;
  }

}
