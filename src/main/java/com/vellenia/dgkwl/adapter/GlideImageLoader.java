/*
 * Supplies images to the banner library: an Integer path is treated as a drawable resource id and
 * set directly, and any other path is cast to String and loaded by Glide into the plain view from
 * createImageView.
 */
package com.vellenia.dgkwl.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

/**
 * 用glide加载图片
 */

public class GlideImageLoader extends ImageLoader {

    /**
     * 需要加载图片的时候会自动调用这个方法，
     * 资源ID直接设置，其他按地址用 Glide 加载
     */
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        if(path instanceof Integer){
            Drawable drawable = context.getResources().getDrawable((Integer) path);
            imageView.setImageDrawable(drawable);

        }else{
            //Glide 加载图片简单用法
            Glide.with(context).load((String)path).into(imageView);
        }

    }

    /**
     * 创建用于显示图片的 ImageView
     */
    @Override
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        return imageView;
    }


}
