/*
 * Lists the snippets of the given images by handing their ids to the id list source, which pages,
 * loads and parcels them; only the type differs.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The snippets of the given images, in their order.
 */
public class ImageDataSource extends IdListDataSource {

    public static final Parcelable.Creator<ImageDataSource> CREATOR = new Parcelable.Creator<ImageDataSource>() {
        @Override
        public ImageDataSource createFromParcel(Parcel source) {
            // The parcel holds ids, not images, so the private id constructor rebuilds the source.
            // Its boolean parameter sets its signature apart from the public constructor, whose
            // list parameter has the same erasure.
            return new ImageDataSource(source.createStringArrayList(), true).readBase(source);
        }

        @Override
        public ImageDataSource[] newArray(int size) {
            return new ImageDataSource[size];
        }
    };

    public ImageDataSource(List<Image> images) {
        super(CollectionUtils.asIdList(images));
    }

    private ImageDataSource(List<String> ids, boolean parcelled) {
        super(ids);
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.IMAGES;
    }
}
