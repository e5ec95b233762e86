// Stand-in for Twitter Kit core (not served): Result, the body of a successful call plus its
// Retrofit response.
package com.twitter.sdk.android.core;

import retrofit2.Response;

public class Result<T> {

    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
