/*
 * Posts text to Twitter by opening its tweet web-intent URL in whatever app handles view links, so
 * the user finishes the post there.
 */
package jp.solvavex.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * SNSへの投稿処理をまとめたクラス
 *
 */
public class SNSManager {

    /**
     * twitterへのツイート
     *
     * @param context コンテキスト
     * @param tweetText ツイートする文章
     */
    public static void tweet(Context context, String tweetText) {
        // Uri.encode keeps the whole text as one query value, e.g. "a&b" becomes "a%26b".
        String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(tweetText);
        Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        context.startActivity(tweetIntent);
    }
}
