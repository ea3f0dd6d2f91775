/*
 * Base set of web view hooks with two kinds of default body. Lifecycle, progress, error, report,
 * dialog, resource, alert and debug hooks do nothing. Methods whose body is `throw null` raise a
 * NullPointerException when called, so a subclass used where they are invoked must override them.
 * onSslError returns false without touching the handler.
 */
package com.bravovio.webview;

import android.webkit.SslErrorHandler;

public class WebViewCallbacks {

    public void setScrollPosition(int pos){
        // `throw null` throws a NullPointerException at the call, before anything else runs.
        throw null;
    }

    public void loadUrl(String url){
        throw null;
    }

    public void onResume(){

    }

    public void onPause(){

    }

    /**
     * Receives the new progress value unchanged; the base class ignores it.
     */
    public void onProgressChanged(int newProgress){

    }

    /** 设置是否开启调试模式 */
    public void setDebugEnabled(boolean enabled) { }

    public boolean shouldOverrideUrl(String url){
        // No default decision is given; callers get a NullPointerException unless a subclass
        // overrides this.
        throw null;
    }

    public void clearCache(){
        throw null;
    }

    public void stopLoading() {
        throw null;
    }

    public void setCookie(String domain, String cookies, boolean clear){
        throw null;
    }

    public void onError(int errorCode, String description){

    }

    public String getPageUrl(){
        throw null;
    }

    /**
     * Report share performed by user
     */
    public void reportShare(String share_type, String biztype, String biztype_name, String channel, String timestamp, String url, String question_id) {

    }

    /**
     * Report download action performed by user
     */
    public void reportDownload(int status, int biztype, String biztype_name, String url, String selectType, int timestamp) {

    }

    /**
     * Report current web view page
     */
    public void reportResult(int statusCode, int biztype, String biztype_name, String url, String localImagePath, String selectType, int timetamp) {

    }

    /**
     * 显示对话框
     *
     * @param title 标题
     * @param content 内容
     * @param buttonLeft 左边按钮名称
     * @param buttonRight 右边按钮名称
     */
    public void showDialog(String title, String content, String buttonLeft, String buttonRight) {

    }

    public void reloadPage() {
        throw null;
    }

    /** 获取userAgent */
    public String getUserAgent() {
        throw null;
    }

    public void destroyPage(){
        throw null;
    }

    /**
     * 加载资源完成事件
     * @param name 资源名称
     * @param data 资源数据
     */
    public void onLoadResource(String name, String data) {
    }

    /**
     * Js alert
     */
    public void onJsAlert(String title, String message) {

    }

    /** 设置字号 */
    public void setTextZoom(int textZoom) {
        throw null;
    }

    /** SSLError事件 */
    public boolean onSslError(SslErrorHandler handler) {
        // Does not call proceed or cancel on the handler; it only returns false.
        return false;
    }
}
