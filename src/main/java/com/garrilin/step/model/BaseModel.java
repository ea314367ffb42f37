package com.garrilin.step.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit client of the STEP server. Bodies go and come as JSON through Gson.
 */
public class BaseModel {
    /** The STEP server (parameter sets, lift archive, activation codes). */
    public static final String BASE_URL = "https://cloud.example:8443/";

    private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");

    public Retrofit getRetrofit(String url) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(new GsonFactory(new Gson()))
                .build();
    }

    public Retrofit getRetrofit() {
        return getRetrofit(BASE_URL);
    }

    /**
     * JSON converter over Gson for request and response bodies.
     */
    private static final class GsonFactory extends Converter.Factory {
        private final Gson gson;

        GsonFactory(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return (Converter<ResponseBody, Object>) body -> {
                try {
                    return adapter.fromJson(body.charStream());
                } finally {
                    body.close();
                }
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            return (Converter<Object, RequestBody>) value ->
                    RequestBody.create(gson.toJson(value).getBytes(StandardCharsets.UTF_8), JSON);
        }
    }
}
