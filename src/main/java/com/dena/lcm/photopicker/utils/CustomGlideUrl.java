package com.dena.lcm.photopicker.utils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * A GlideUrl that sends "Authorization: Bearer <token>" with the image request. The cache key stays
 * the URL, so a new token does not load the same image again.
 */
public class CustomGlideUrl extends GlideUrl {

    public CustomGlideUrl(String url, String token) {
        // The token is sent as given; a null token yields the header value "Bearer null".
        super(url, new LazyHeaders.Builder()
                .addHeader("Authorization", "Bearer " + token)
                .build());
    }
}
