/*
 * Keeps an ordered registry of template ad containers, each built around a pair of view groups
 * supplied by the caller. addContainer tags the ad view group with its position before appending
 * it, so a container can later be found by index or by tag. checkAdObjectSame only logs ad objects
 * that are shared between containers and changes nothing.
 */
package org.cocos2dx.javascript.Manager;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.ViewGroup;

import androidx.lifecycle.MutableLiveData;

import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.struct.TemplateAdContainer;

public class TemplateAdManager {
    private List<TemplateAdContainer> containers;

    public TemplateAdManager() {
        this.containers = new ArrayList<>();
    }

    @SuppressLint("ResourceAsColor")
	public  TemplateAdContainer addContainer(AppActivity activity, ViewGroup topViewGroup, ViewGroup adContainerViewGroup) {
        TemplateAdContainer adContainer = new TemplateAdContainer(activity, topViewGroup, adContainerViewGroup);
        // The tag is taken from the size before adding, so the first container gets
        // container_tag_0 and the third gets container_tag_2.
        adContainerViewGroup.setTag("container_tag_" + containers.size());
        containers.add(adContainer);
        return adContainer;
    }

    public void checkAdObjectSame() {
        //检查广告对象是否重复，对比containers里面的每一个adObject
        for (int i = 0; i < containers.size() - 1; i++) {
            MutableLiveData<MMTemplateAd> adObject = containers.get(i).adObject;
            if (adObject != null) {
                for (int j = i + 1; j < containers.size(); j++) {
                    MutableLiveData<MMTemplateAd> otherAdObject = containers.get(j).adObject;
                    if (adObject.equals(otherAdObject)) {
                        Log.d("JS", "广告对象" + i + " 和 广告对象" + j + "相同");
                    }
                    if (adObject == otherAdObject) {
                        Log.d("JS", "广告对象" + i + " 和 广告对象" + j + "是同一个对象");
                    }
                }
            }
        }
    }

    public List<TemplateAdContainer> getContainers() {
        return containers;
    }

    public TemplateAdContainer getTemplateAdContainer(int index) {
        // An out-of-range index, such as 3 with three containers, yields null rather than
        // throwing.
        if (index >= 0 && index < containers.size()) {
            return containers.get(index);
        }
        return null;
    }

    public TemplateAdContainer getTemplateAdContainerByTag(String tag) {
        for (int i = 0; i < containers.size(); i++) {
            Log.d("JS", "遍历容器 - " + containers.get(i).adContainer.getTag());
            if (containers.get(i).adContainer.getTag().equals(tag)) {
                return containers.get(i);
            }
        }
        return null;
    }
}
