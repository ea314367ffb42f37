package com.dylanc.activityresult.launcher;

public final class BuildConfig {
}
