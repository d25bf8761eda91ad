// Stand-in for the Facebook SDK's FacebookRequestError class: the error of a failed graph request.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorMessage: " + errorMessage + "}";
    }
}
