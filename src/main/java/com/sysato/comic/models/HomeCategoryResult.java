/*
 * Parses the home screen's category list from data. Each item has an id, a name, a type and an
 * optional extra_data object holding two short-keyed ints. The toString methods nest, so printing
 * the result prints every item together with its extra data.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.LocalCache;
import com.bravovio.web.annotations.MemoryCache;

import java.util.Arrays;

@JSONType
@LocalCache
@MemoryCache
public class HomeCategoryResult extends RequestResult {
    @JSONField(name = "data")
    public HomeCategoryItem[] items;

    public String toString() {
        return "HomeCategoryResult{item=" + Arrays.toString(this.items) + '}';
    }

    @JSONType
    public static class HomeCategoryItem {
        @JSONField(name = "id")
        public int categoryId;
        /**
         * A missing extra_data leaves null, which toString prints as null.
         */
        @JSONField(name = "extra_data")
        public ExtraData extraData;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "type")
        public int type;

        public String toString() {
            return "HomeCategoryItem{id=" + this.categoryId + ", name='" + this.name + '\'' + ", type=" + this.type + ", extraData=" + this.extraData + '}';
        }

        @JSONType
        public static class ExtraData {
            /**
             * The single-letter keys s and t fill sequence and typeCode, and toString prints them
             * back in t, s order.
             */
            @JSONField(name = "s")
            public int sequence;
            @JSONField(name = "t")
            public int typeCode;

            public String toString() {
                return "ExtraData{t=" + this.typeCode + ", s=" + this.sequence + '}';
            }
        }
    }
}
