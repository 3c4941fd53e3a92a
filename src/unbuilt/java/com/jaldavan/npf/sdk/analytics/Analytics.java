package com.jaldavan.npf.sdk.analytics;

import org.json.JSONObject;

/**
 * テレメトリークライアント インターフェース
 * 
 */
public class Analytics {

  /**
   * コンストラクタ
   */
  private Analytics() {
    // staticのため何もしない
  }

  /**
   * 抑止フラグを返す
   * 
   * @return 抑止フラグ
   */
  public static boolean isSuspended() {
    return BackendHolder.backend.getAnalyticsService().isSuspended();
  }

  /**
   * テレメトリ イベントを発行する
   * 
   * @param eventTypeId イベント種別ID
   * @param limitationKey 報告抑制に使用するキー
   * @param routingOptions イベントルーティングオプション
   * @param customParam カスタムイベントパラメータ
   */
  public static void reportEvent(String eventTypeId, String limitationKey, JSONObject routingOptions, JSONObject customParam) {
    // Arguments pass through unchecked; this class adds no null or suspension handling.
    BackendHolder.backend.getAnalyticsService().reportEvent(eventTypeId, limitationKey, routingOptions, customParam);
  }

  /**
   * イベント発行を再開する
   */
  public static void resume() {
    BackendHolder.backend.getAnalyticsService().resume();
  }

  /**
   * イベント発行を一時中断する
   */
  public static void suspend() {
    BackendHolder.backend.getAnalyticsService().suspend();
  }

  /**
   * バックエンド保持用内部クラス
   */
  private static class BackendHolder {
    /**
     * Set when BackendHolder is first used, so the backend is fetched on the first Analytics call,
     * once and thread-safely.
     */
    static final com.jaldavan.npf.sdk.core.SdkCore backend = com.jaldavan.npf.sdk.core.SdkCore.Holder.getInstance();
  }
}
