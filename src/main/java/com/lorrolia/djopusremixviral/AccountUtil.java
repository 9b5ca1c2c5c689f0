/*
 * Reads the account_id integer resource through the given Context; the private constructor leaves
 * only the static method.
 */
package com.lorrolia.djopusremixviral;

import android.content.Context;

public final class AccountUtil {
    private AccountUtil() {
    }

    /**
     * The app's account id, set in the account_id resource.
     */
    public static int getAccountId(Context context) {
        return context.getResources().getInteger(R.integer.account_id);
    }
}
