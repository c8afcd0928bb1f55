package com.xiaomi.xms.base;

import android.net.Uri;

/**
 * Where the client sends the user when the core service is missing or too old: the app market's
 * page of the core package.
 */
class MarketUris {

  static final Uri MARKET_URI = Uri.parse("market://details?id=com.xiaomi.xmsf");
}
