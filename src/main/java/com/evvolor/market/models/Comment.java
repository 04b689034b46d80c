package com.evvolor.market.models;

import lombok.Data;

/**
 * A comment on an app, as the comment API sends it.
 */
@Data
public class Comment {
    private String id;
    private String uname;
    private String avatar;
    private String content;
    private String dtime;
}
