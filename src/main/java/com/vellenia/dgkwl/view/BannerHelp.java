/*
 * Fills a Banner carousel with ads. It shows a JSON list cached in preferences under "ads" right
 * away, then fetches newer ads over the network. Valid fetched ads go in front, the list is cut to
 * five, and the result is cached and shown again. setbanner turns the list into image URLs and
 * wires clicks to either an external viewer or the in-app web view. When neither source yields any
 * ad, three copies of a local image are shown instead.
 */
package com.vellenia.dgkwl.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vellenia.context.activity.BaseWebviewActivity;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.activity.WebViewActivity;
import com.vellenia.dgkwl.adapter.GlideImageLoader;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.api.NetDataAd;
import com.vellenia.net.bean.AdPutProduct;
import com.vellenia.net.bean.ReBean;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

public class BannerHelp {
	private static final String TAG = "ContentValues";

	public static void setBanner(final Banner banner, final Activity context){
		banner.setImageLoader(new GlideImageLoader());
		banner.setDelayTime(5000);
		banner.start();
		String ads = SharedPreferencesUtil2.getString(context,"ads");
		String last = null;
		final List<AdPutProduct> adBeanList = new ArrayList<>();
		if(null != ads && !"".equals(ads)){
			adBeanList.addAll(ReBean.getList(new JsonParser().parse(ads).getAsJsonArray(), AdPutProduct.class));
			Log.e("9999",adBeanList.size()+"");
			// The first cached ad's id is the first argument to getLastWeek. It stays null when
			// nothing is cached.
			last = adBeanList.get(0).getId();
			setbanner(banner,context,adBeanList);
		}




		NetDataAd netDataAd = new NetDataAd();
		// adBeanList is shared by the cached render, this callback and the click listener, so
		// click positions always index the list that was last displayed.
		netDataAd.getLastWeek(last, 2, new AbsRequestBack<JsonElement>() {
			@Override
			public void requestSuccessBack(JsonElement backBean) {
				super.requestSuccessBack(backBean);
				List<AdPutProduct> getBean = ReBean.getList(backBean, AdPutProduct.class);
				// Iterates backwards so remove(i) never shifts an element not yet checked. Drops
				// ads with a null cover URL or a missing or blank content URL.
				for (int i = getBean.size() - 1; i >= 0; i--) {
					AdPutProduct bean = getBean.get(i);
					if(bean.getHtml().getCoverUrl()==null || bean.getHtml().getContentUrl()==null || "".equals(bean.getHtml().getContentUrl().trim())){
						getBean.remove(i);
					}
				}
				if(getBean.size()>0){
					// Fresh ads go first, so cutting from the end keeps the newest. For example, 3
					// new plus 4 cached gives 7, and indices 6 and 5 are removed.
					adBeanList.addAll(0,getBean);
					if(adBeanList.size()>0){
						if(adBeanList.size()>5){
							for (int i = adBeanList.size() - 1; i >=5; i--) {
									adBeanList.remove(i);
							}
						}
						// The cache is rewritten only when at least one valid new ad arrived.
						SharedPreferencesUtil2.putString(context,"ads",ReBean.getDateGson().toJson(adBeanList));
					}
					setbanner(banner,context,adBeanList);
				}
				// This runs only when the cache was empty and nothing valid came back.
				if(adBeanList.size()==0){
					List<Integer> ads=new ArrayList<>();
					ads.add(R.mipmap.gundong1);
					ads.add(R.mipmap.gundong1);
					ads.add(R.mipmap.gundong1);
					banner.update(ads);
				}

			}
		});

	}

	private static void setbanner(Banner banner, final Activity context, final List<AdPutProduct> adBeanList) {
		// There is one image entry per ad, in list order, so a banner position maps straight back
		// to adBeanList.
		List ads= new ArrayList<>();
		for (AdPutProduct adBean : adBeanList) {
			Log.e(TAG, "getCoverUrl:"+adBean.getHtml().getCoverUrl());
			// A cover that does not start with "http" is treated as relative and gets a fixed base
			// path prepended.
			if(adBean.getHtml().getCoverUrl()!=null && adBean.getHtml().getCoverUrl().startsWith("http")){
				ads.add(adBean.getHtml().getCoverUrl());
			}else{
				ads.add("https://app.vendor.example/webFile/file/"+adBean.getHtml().getCoverUrl());
			}
		}
		banner.update(ads);
		banner.setOnBannerListener(new OnBannerListener() {
			@Override
			public void OnBannerClick(int position) {
				String url =adBeanList.get(position).getHtml().getContentUrl();
				// Relative content URLs get a fixed base path, as cover images do.
				if(!url.startsWith("http")){
					url="https://app.vendor.example/webHtml/html/"+url;
				}

				Log.e(TAG, "setOnBannerListener:"+position+"----"+url);
				// Ads with type1 5 open through ACTION_VIEW in an external handler. All others
				// load in WebViewActivity with the app name as title.
				if(adBeanList.get(position).getHtml().getType1()==5){
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					context.startActivity(intent);
				}else{
					BaseWebviewActivity.goWebAvtivity(context,url,context.getString(R.string.app_name),WebViewActivity.class);
				}


			}
		});
	}
}
