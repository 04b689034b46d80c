package com.evvolor.market.models;

import lombok.Data;

/**
 * An app in the signed-in user's download history: now_version is the version downloaded,
 * version the newest one.
 */
@Data
public class App {
    private String apkcode;
    private String name;
    private String cover;
    private String version;
    private String now_version;
}
