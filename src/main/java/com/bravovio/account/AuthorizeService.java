package com.bravovio.account;

import android.content.Context;
import android.text.TextUtils;

import com.bravovio.account.model.ApiUsersAuthorizationResult;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;

import java.util.List;

/**
 * Asks the server which of the given account tokens (of sibling apps) may log in here; the answer
 * is an ApiUsersAuthorizationResult with the account and its new access token.
 */
final class AuthorizeService {

    /** Placeholder host; the web layer's host override sends it to a real or local server. */
    private static final String AUTHORIZATION = "https://api.comic.example/api/users/authorization";

    private AuthorizeService() {
    }

    static void authorize(Context context, List<String> tokens, ResultListener listener) {
        WebLoader.load(HttpRequest.post(AUTHORIZATION).addQuery("tokens", TextUtils.join(",", tokens)),
                ApiUsersAuthorizationResult.class, listener);
    }
}
