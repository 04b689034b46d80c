package com.evvolor.market.models;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A comment in a thread: besides the comment, the id it replies to (rid), its author's id (uid),
 * the thread's first comment (origin) and the app's code.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Stream extends Comment {
    private String rid;
    private String uid;
    private String origin;
    private String code;
}
