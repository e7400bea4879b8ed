// Stand-in for the ads SDK's initialization status: the app only receives it, so it holds nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
