/*
 * JSON wrapper whose itemInfo field Jackson fills directly; the getter only reads it.
 */
package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * 用户动作（如喜欢）对应的文章
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MobileArticle {

    private MobileItemInfo itemInfo;

    public MobileItemInfo getItemInfo() {
        return itemInfo;
    }
}
