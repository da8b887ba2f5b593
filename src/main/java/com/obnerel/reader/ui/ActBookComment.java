/*
 * Shows every comment for one book. onCreate takes the article id and name from the intent and
 * fetches the comments on a plain thread. It posts the result through a main-thread Handler, so
 * showComments builds the rows on the UI thread. Each comment becomes one inflated row appended to
 * a LinearLayout.
 */
package com.obnerel.reader.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.appmaker.A619.R;

import com.obnerel.android.core.models.imgcache.ImgCacheManager;
import com.obnerel.commonsurport.util.SPDataUtil;
import com.obnerel.commonsurport.util.StringUtil;
import com.obnerel.reader.bean.CommentBean;
import com.obnerel.reader.util.NetDataUtil;
import com.obnerel.reader.util.NetWorkSetting;

import java.util.ArrayList;

/** 更多评论: 一本书的全部书评 */
public class ActBookComment extends Activity {

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_book_comment);
		// Defaults to 0 when the extra is missing, and 0 is still sent as articleid=0.
		final int articleID = getIntent().getIntExtra("book_article_Id", 0);
		((TextView) findViewById(R.id.comment_book_name_TV)).setText(getIntent()
				.getStringExtra("book_article_name"));

		new Thread() {
			public void run() {
				final ArrayList<CommentBean> comments = NetDataUtil.getBookComments(
						getApplicationContext(), NetWorkSetting.GET_COMMENT_URL, "" + articleID);
				// The Handler was created on the main thread, so this runnable runs there. A
				// failed fetch arrives as an empty list and adds no rows.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showComments(comments);
					}
				});
			}
		}.start();
	}

	private void showComments(ArrayList<CommentBean> comments) {
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.comment_list_layout);
		// Read once per screen; when save-flux is on, avatars are never requested.
		boolean saveFlux = new SPDataUtil(getApplicationContext())
				.getBooleanValue("PREFERENCE_SAVE_FLUX");
		ImgCacheManager imgCacheManager = ImgCacheManager.create(getApplicationContext());
		for (CommentBean comment : comments) {
			// posttime is in seconds and is scaled by 1000 to milliseconds before formatting.
			View row = LayoutInflater.from(this).inflate(R.layout.item_comment, listLayout, false);
			((TextView) row.findViewById(R.id.comment_author_TV)).setText(comment.poster);
			((TextView) row.findViewById(R.id.comment_time_TV)).setText(StringUtil
					.getFormatDateTime(comment.posttime * 1000L));
			((TextView) row.findViewById(R.id.comment_content_TV)).setText(comment.posttext);
			if (!saveFlux) {
				imgCacheManager.display((ImageView) row
						.findViewById(R.id.comment_icon), comment.picUrl);
			}
			listLayout.addView(row);
		}
	}
}
