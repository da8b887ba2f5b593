/*
 * Shows one book's detail page with its table of contents, recent comments, related books and a
 * whole-book download. The book comes from the application object at creation, and any missing
 * author or intro is filled in from the local books table. Each resume starts a thread that reads
 * chapters from the database, or fetches and stores them when none are stored, then posts the list
 * to the main thread through mHandler and sends WAIT_NOTIFY_MSG so that a read or download click
 * made before the list arrived is retried. Comments and related books load on their own threads
 * and are drawn on the main thread. The download runs chapter fetches on a five-thread pool that
 * shares mNeedStopDownload with the main thread, and onDestroy stops it, updates the stored book
 * record and appends newly listed chapters to the database.
 */
package com.obnerel.reader.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.appmaker.A619.R;

import com.obnerel.android.core.models.imgcache.ImgCacheManager;
import com.obnerel.commonsurport.MLog;
import com.obnerel.commonsurport.componet.postreport.util.YJRAnalysis;
import com.obnerel.commonsurport.imgload.MyFilesManager;
import com.obnerel.commonsurport.util.FileUtil;
import com.obnerel.commonsurport.util.MathUtil;
import com.obnerel.commonsurport.util.NullUtil;
import com.obnerel.commonsurport.util.SPDataUtil;
import com.obnerel.commonsurport.util.StringUtil;
import com.obnerel.commonsurport.util.UIUtil;
import com.obnerel.reader.MyApplication;
import com.obnerel.reader.adapter.ChapterAdapter;
import com.obnerel.reader.bean.Book;
import com.obnerel.reader.bean.BookWeb;
import com.obnerel.reader.bean.Chapter;
import com.obnerel.reader.bean.CommentBean;
import com.obnerel.reader.sqlite.ProviderBooks;
import com.obnerel.reader.sqlite.ProviderChapters;
import com.obnerel.reader.util.NetDataUtil;
import com.obnerel.reader.util.NetWorkSetting;
import com.obnerel.reader.util.UiHelper;
import com.uisupport.Ad.AdStroeDatas;
import com.uisupport.Ad.bean.AdInfo;
import com.uisupport.Ad.bean.AdPosition;
import com.uisupport.Ad.views.ADViewGallery;
import com.uisupport.Ad.views.ADViewListItem;
import com.uisupport.widget.TextProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActChapter extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private static final String TAG = "ActChapter";
	/*** 解决点击后等待数据的问题 */
	private static final int WAIT_NOTIFY_MSG = 1000;

	private ImgCacheManager mImgCacheManager;
	private SPDataUtil mSpDataUtil;

	private ProviderChapters mProviderChapters;
	private ProviderBooks mProviderBooks;

	private ListView mChapterListview;
	private ChapterAdapter mChapterAdapter;
	/**
	 * Backs mChapterAdapter; loads refill this same object with clear and addAll, so the adapter
	 * keeps seeing current data.
	 */
	private ArrayList<Chapter> mChapters = new ArrayList<Chapter>();
	private BookWeb mBookWeb;

	private ScrollView mChapterScrollView;
	private RelativeLayout mContextLayout;

	/**
	 * Index of the chapter last opened from the list; zero means unknown, and setListSelection
	 * then asks the database how many chapters were read.
	 */
	private int mReadPosition = 0;

	private ProgressBar mProgressBar;
	private TextProgressBar mDownloadProgressBar;

	/**
	 * Set when a click arrives while mChapters is empty, cleared at the start of the matching
	 * click method.
	 */
	private boolean bWaitRead = false;
	private boolean bWaitDownload = false;

	private Button downloadBtn;

	/**
	 * Created on the main thread with the activity, so its messages and posted runnables run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MLog.d(TAG, "handleMessage() what = " + msg.what);
			if (msg.what == WAIT_NOTIFY_MSG) {
				// The loading dialog is dismissed first; a retried click shows a new one if the
				// chapter list is still empty.
				hideDialog();
				if (bWaitDownload) {
					downloadBtnClick();
				}

				if (bWaitRead) {
					readBtnClick();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chapters);

		// Providers, preferences and the image cache are set up before getIntentDatas and
		// initViews, which read from all of them.
		mProviderChapters = new ProviderChapters(getApplicationContext());
		mProviderBooks = new ProviderBooks(getApplicationContext());
		mSpDataUtil = new SPDataUtil(getApplicationContext());
		initImageCache();

		getIntentDatas();
		initViews();
		initBottomAd();

		/***** 显示百度联盟 icon */
		UiHelper.showBaiDuIconAD(this);

		// The related-book request needs the stored user id and the book's article and sort ids,
		// and is skipped when no book was found.
		String userID = mSpDataUtil
				.getStringValue("userId");
		if (mBookWeb != null) {
			requestRelativeData(userID, mBookWeb.articleID, mBookWeb.sortid);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Chapters and comments are reloaded on every resume, so returning from another screen
		// shows what the database and server hold then.
		YJRAnalysis.addActBegin();

		// 网络请求目录
		getWebChapters();

		// 请求评论数据
		requestCommentData("" + mBookWeb.articleID);
	}

	/** 滑动到读取的位置 */
	private void setListSelection() {
		// When no row was clicked yet, the count of read chapters stands in for the position.
		if (mReadPosition == 0) {
			mReadPosition = mProviderChapters.queryReadedChaptersCount(mBookWeb.articleID);
		}
		// Keeps three rows above the last read chapter in view. For example, mReadPosition = 10
		// puts row 7 at the top.
		mChapterListview.setSelection(mReadPosition - 3);
	}

	private void initImageCache() {
		// No loading or failure placeholder is configured and images are not scaled.
		mImgCacheManager = ImgCacheManager.create(getApplicationContext());
		mImgCacheManager.configLoadingImage(null);
		mImgCacheManager.configLoadfailImage(null);
		mImgCacheManager.configIsScale(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		YJRAnalysis.addActEnd(this);
	}

	private void getIntentDatas() {
		// A missing current book finishes the screen; otherwise stored details fill in any gaps.
		mBookWeb = ((MyApplication) getApplicationContext()).getCurrentBook();
		if (mBookWeb == null) {
			finish();
		} else {
			// 从本地 sqlite 查询相关信息
			queryDBBook();
		}
	}

	public void initViews() {
		/** ********主页*********** */
		// 标志题
		TextView contextTV = (TextView) findViewById(R.id.context_tv);
		ImageView bookImg = (ImageView) findViewById(R.id.book_img);
		// 头部目录
		TextView nameTV = (TextView) findViewById(R.id.head_content_TV);
		Button backBtn = (Button) findViewById(R.id.head_recomment_Btn);
		Button settingBtn = (Button) findViewById(R.id.head_setting_Btn);

		// 简介
		TextView descTV = (TextView) findViewById(R.id.book_desc_TV);
		// 评论
		TextView comment_TV = (TextView) findViewById(R.id.comment_TV);

		TextView bookAuthorTV = (TextView) findViewById(R.id.book_author_TV);
		mDownloadProgressBar = (TextProgressBar) findViewById(R.id.download_progressBar);

		TextView sizeTV = (TextView) findViewById(R.id.book_size_TV);
		TextView stateTV = (TextView) findViewById(R.id.state_TV);
		TextView classTV = (TextView) findViewById(R.id.class_TV);

		backBtn.setOnClickListener(this);
		findViewById(R.id.reader_btn).setOnClickListener(this);
		findViewById(R.id.context_btn).setOnClickListener(this);

		downloadBtn = (Button) findViewById(R.id.download_book_btn);
		downloadBtn.setOnClickListener(this);

		findViewById(R.id.more_comment_btn).setOnClickListener(this);

		/** ********目录*********** */
		mContextLayout = (RelativeLayout) findViewById(R.id.context_layout);
		mChapterScrollView = (ScrollView) findViewById(R.id.chapter_scrollview);

		// Setup stops here when the layout lacks the title view or there is no book, because the
		// lines below read mBookWeb.
		if (contextTV == null || mBookWeb == null) {
			finish();
			return;
		}

		contextTV.setText("目录");
		backBtn.setText("返回");
		settingBtn.setVisibility(View.GONE);

		nameTV.setText(mBookWeb.articlename);

		// The author, size, category and latest-chapter rows are filled only when the author is
		// present and not the text "null"; otherwise they keep their layout defaults.
		if (!NullUtil.isNull(mBookWeb.author)
				&& !"null".equals(mBookWeb.author.trim())) {
			bookAuthorTV.setText("\t作者：" + mBookWeb.author);

			sizeTV.setText("\t字数：" + StringUtil.formatBookSize(mBookWeb.size));
			classTV.setText("\t类别：" + mBookWeb.caption);
			stateTV.setText("\t最新：" + mBookWeb.lastchapter);
		}

		descTV.setText(mBookWeb.intro);
		descTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		comment_TV.setText("更多书评");
		comment_TV.setOnClickListener(this);

		// With the traffic-saving preference on, the cover is not fetched and a bundled
		// placeholder is shown.
		if (!mSpDataUtil
				.getBooleanValue("PREFERENCE_SAVE_FLUX")) {
			mImgCacheManager.display(bookImg, mBookWeb.picUrl);
		} else {
			bookImg.setImageResource(R.drawable.book_cover_no);
		}
		/** ********目录*********** */
		mChapterListview = (ListView) findViewById(R.id.chapter_listview);
		mChapterListview.setSelected(true);
		mProgressBar = (ProgressBar) findViewById(R.id.chapter_progressBar);
		showProgressBar();

		mChapterListview.setOnItemClickListener(this);
		// A fresh list and adapter per call; later loads must reuse this list rather than reassign
		// it.
		mChapters = new ArrayList<Chapter>();
		mChapterAdapter = new ChapterAdapter(this, mChapters);
		mChapterListview.setAdapter(mChapterAdapter);
	}

	/** 显示目录 */
	private void showContext() {
		mContextLayout.setVisibility(View.VISIBLE);
		mChapterScrollView.setVisibility(View.GONE);
	}

	/** 显示详情 */
	private void showScrollView() {
		mContextLayout.setVisibility(View.GONE);
		mChapterScrollView.setVisibility(View.VISIBLE);
	}

	/** 添加评论 */
	void addComment(ArrayList<CommentBean> comments) {
		LayoutInflater inflater = LayoutInflater.from(this);

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.comment_parent_layout);
		// Old rows are removed first because comments are re-added on every resume.
		parentLayout.removeAllViews();

		// At most five comments are shown; a list of 8 shows its first 5.
		int size = comments.size() > 5 ? 5 : comments.size();
		for (int i = 0; i < size; i++) {
			// Inflating with a parent attaches the row and returns the parent, so the new row is
			// taken as the last child.
			inflater.inflate(R.layout.item_comment, parentLayout);
			View childView = parentLayout.getChildAt(
					parentLayout.getChildCount() - 1);

			TextView authorTV = (TextView) childView
					.findViewById(R.id.comment_author_TV);
			TextView commentTimeTV = (TextView) childView
					.findViewById(R.id.comment_time_TV);
			TextView commentContentTV = (TextView) childView
					.findViewById(R.id.comment_content_TV);
			TextView comment_comefrom_TV = (TextView) childView
					.findViewById(R.id.comefrom_TV);
			ImageView commentIcon = (ImageView) childView
					.findViewById(R.id.comment_icon);

			CommentBean commentBean = comments.get(i);

			authorTV.setText(commentBean.poster);
			commentTimeTV
					.setText(StringUtil.getFormatDateTime(commentBean.posttime * 1000L));
			comment_comefrom_TV.setText("");
			commentContentTV.setText(commentBean.posttext);

			// In traffic-saving mode the commenter's icon keeps its layout default.
			if (!mSpDataUtil.getBooleanValue(
					"PREFERENCE_SAVE_FLUX")) {
				mImgCacheManager.display(commentIcon, commentBean.picUrl);
			}
		}
	}

	/** 添加关联书籍 */
	private void addRelativeBook(ArrayList<BookWeb> relativeBooks) {
		LayoutInflater inflater = LayoutInflater.from(this);

		// Rows are not cleared here since this runs once, from onCreate.
		LinearLayout relativeParentLayout = (LinearLayout) findViewById(R.id.recommend_parent_layout);

		// Like comments, at most five related books are shown.
		int size = relativeBooks.size() > 5 ? 5 : relativeBooks.size();
		for (int i = 0; i < size; i++) {
			final BookWeb bookWeb = relativeBooks.get(i);

			inflater.inflate(R.layout.item_listview, relativeParentLayout);
			View childView = relativeParentLayout
					.getChildAt(relativeParentLayout.getChildCount() - 1);
			childView.setClickable(true);

			TextView bookNameTV = (TextView) childView
					.findViewById(R.id.book_name_TV);
			TextView authorNameTV = (TextView) childView
					.findViewById(R.id.author_name_TV);
			TextView classTV = (TextView) childView
					.findViewById(R.id.book_class_TV);
			TextView briefTV = (TextView) childView
					.findViewById(R.id.brief_TV);
			ImageView bookIcon = (ImageView) childView
					.findViewById(R.id.book_cover_img);
			RelativeLayout layout = (RelativeLayout) childView
					.findViewById(R.id.content_layout);
			ADViewListItem item = (ADViewListItem) childView
					.findViewById(R.id.ad_listitem);

			bookNameTV.setText(bookWeb.articlename);
			authorNameTV.setText(bookWeb.author);
			classTV.setText("[" + bookWeb.shortname + "]");
			briefTV.setText(bookWeb.intro);
			if (!mSpDataUtil.getBooleanValue(
					"PREFERENCE_SAVE_FLUX")) {
				mImgCacheManager.display(bookIcon, bookWeb.picUrl);
			}

			// Tapping a related book opens a chapter screen for it and finishes this one,
			// replacing it.
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiHelper.startChapterActivity(getApplicationContext(),
							bookWeb);
					finish();
				}
			});
		}
	}

	/** 从本地 sqlite 查询相关信息 */
	private void queryDBBook() {
		// The database is consulted only when author or intro is missing; with no stored record
		// the fields stay as they were.
		if (NullUtil.isNull(mBookWeb.author) || NullUtil.isNull(mBookWeb.intro)) {
			Book book = mProviderBooks.queryBook(mBookWeb.articleID);
			if (book != null) {
				mBookWeb.author = book.author;
				mBookWeb.intro = book.intro;
				mBookWeb.size = book.bookSize;
				mBookWeb.caption = book.caption;
				mBookWeb.lastchapter = book.last_chapter;
			}
		}
	}

	private void initBottomAd() {
		ADViewGallery adviewGallery = (ADViewGallery) findViewById(R.id.ad_banner_layout);
		ArrayList<AdPosition> bottomAds = AdStroeDatas.getBottomAds();
		// With no bottom ads the gallery keeps its layout visibility; otherwise one position is
		// picked at random and its ad id shown under the "list_bottom" slot.
		if (!NullUtil.isNull(bottomAds)) {
			AdInfo adInfo = new AdInfo();

			int index = MathUtil.getRandomInt(bottomAds.size());

			adInfo.adid = bottomAds.get(index).getPositionShowAdId();

			adviewGallery.setVisibility(View.VISIBLE);
			adviewGallery.showAd(getApplicationContext(), adInfo, "list_bottom");
		}

	}

	/** 网络请求网络数据 */
	private void getWebChapters() {
		// The list is hidden behind the spinner until the posted runnable shows it again.
		showProgressBar();

		/** 从数据库获取目录，没有则网上下载，并入库 */
		new Thread() {
			public void run() {
				super.run();
				final ArrayList<Chapter> chapters = new ArrayList<Chapter>();
				ArrayList<Chapter> dbDatas = mProviderChapters
						.queryChapterList(mBookWeb.articleID);

				// The network is used only when the database holds no chapters, and fetched
				// chapters are stored so later loads come from the database.
				if (NullUtil.isNull(dbDatas)) {

					ArrayList<Chapter> webDatas = NetDataUtil.getChapters(getApplicationContext(),
							NetWorkSetting.CHAPTER_URL, mBookWeb.articleID);
					/** 插入数据 */
					mProviderChapters.insertChapterListToDB(webDatas);
					chapters.addAll(webDatas);
				} else {
					chapters.addAll(dbDatas);
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// onResume reloads on every return to the screen, so the list is replaced
						// here on the main thread, which keeps a load still running from adding
						// duplicate rows.
						mChapters.clear();
						mChapters.addAll(chapters);
						if (NullUtil.isNull(mChapters)) {
							UIUtil.showToast(ActChapter.this, "对不起，暂没有目录信息!");
						}
						mChapterAdapter.notifyDataSetChanged();
						showChapterListView();
					}
				});

				// Sent after the post above on the same main-thread queue, so the list is already
				// filled when a waiting click is retried.
				mHandler.sendEmptyMessage(WAIT_NOTIFY_MSG);
			}

		}.start();
	}

	/** 请求评论数据 */
	private void requestCommentData(final String articleID) {
		new Thread() {
			public void run() {
				super.run();
				// The fetch runs off the main thread; drawing happens in the posted runnable
				// because views may only be touched on the UI thread.
				final ArrayList<CommentBean> comments = NetDataUtil.getBookComments(ActChapter.this,
						NetWorkSetting.GET_COMMENT_URL, articleID);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						addComment(comments);
					}
				});
			}
		}.start();
	}

	/** 请求关联数据 */
	private void requestRelativeData(final String userId,
			final int articleID, final int sortID) {
		new Thread() {
			public void run() {
				super.run();
				// Runs once from onCreate, fetching related books for this user, article and sort.
				final ArrayList<BookWeb> relativeBooks = NetDataUtil.getGuess(ActChapter.this,
						NetWorkSetting.GUESS_URL, userId,
						"" + articleID, sortID, 0);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						addRelativeBook(relativeBooks);
					}
				});
			}
		}.start();
	}

	private void showChapterListView() {
		mChapterListview.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		// Scrolling comes last, after the adapter has been notified, so the target row exists.
		setListSelection();
	}

	private void showProgressBar() {
		mChapterListview.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the reader at the tapped chapter, marks the row read in memory and records the
		// position for the next scroll.
		UiHelper.startReadWebBook(ActChapter.this, mBookWeb,
				mChapters.get(position).chapterId);

		Chapter chapter = mChapters.get(position);
		chapter.isRead = 1;
		mChapterAdapter.notifyDataSetChanged();
		mReadPosition = position;
	}

	private void readBtnClick() {
		bWaitRead = false;
		// Three cases: a book stored locally (nonzero id) opens the local reader; otherwise the
		// first loaded chapter opens the web reader; with no chapters yet a cancelable dialog
		// waits and bWaitRead makes the next WAIT_NOTIFY_MSG call this again.
		Book dbBook = mProviderBooks.queryBook(mBookWeb.articleID);
		if (dbBook.id != 0) {
			UiHelper.startReadLocalBook(this, dbBook, null);
		} else if (!NullUtil.isNull(mChapters)) {
			UiHelper.startReadWebBook(ActChapter.this, mBookWeb,
					mChapters.get(0).chapterId);
			Chapter chapter = mChapters.get(0);
			chapter.isRead = 1;
			mChapterAdapter.notifyDataSetChanged();
		} else {
			hideDialog();
			mProgressDialog = ProgressDialog.show(this, null, "正在加载目录信息，请稍候！");
			mProgressDialog.setCancelable(true);
			bWaitRead = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first dismisses any dialog; back() returns true when it only switched from the
		// contents to the details view, consuming the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideDialog();
			return back();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reader_btn:
			readBtnClick();
			break;
		case R.id.download_book_btn:
			downloadBtnClick();
			break;

		case R.id.context_btn:
			showContext();
			break;

		case R.id.comment_TV:
			startActComment();
			break;
		case R.id.more_comment_btn: // 更多评论
			startActComment();
			break;

		case R.id.head_recomment_Btn: // 返回
			back();
			break;
		default:
			break;
		}
	}

	/** 下载按钮点击 */
	private void downloadBtnClick() {
		// Toggles the download. With chapters loaded, an idle state starts it and mIsDownloading
		// becomes true; the next click sets the stop flag and it becomes false. With no chapters,
		// it waits like readBtnClick does.
		bWaitDownload = false;
		if (NullUtil.isNull(mChapters)) {
			hideDialog();
			mProgressDialog = ProgressDialog.show(this, null, "正在加载目录信息，请稍候！");
			mProgressDialog.setCancelable(true);
			bWaitDownload = true;
		} else {
			if (!mIsDownloading) {
				mNeedStopDownload = false;
				downloadAllBook();
				downloadBtn.setText("停止下载");
			} else {
				mNeedStopDownload = true;
				downloadBtn.setText("全本下载");
				mDownloadProgressBar.setVisibility(View.GONE);
			}
			mIsDownloading = !mIsDownloading;
		}
	}

	/**
	 * True while a download started from the button is running.
	 */
	private boolean mIsDownloading = false;
	/**
	 * Checked by each pool task before it does any work; true makes queued tasks skip, which is
	 * how stopping, finishing and onDestroy halt a download.
	 */
	private boolean mNeedStopDownload = true;
	/**
	 * Progress count, only changed on the main thread.
	 */
	int downloadCount = 0;

	/**
	 * One task per chapter on five threads. A chapter file that exists with more than 5 bytes is
	 * not fetched again, and empty content is not saved but still counted.
	 */
	private void downloadAllBook() {
		if (!NullUtil.isNull(mChapters)) {
			downloadCount = 0;
			UIUtil.showToast(getApplicationContext(), "开始下载...");
			mDownloadProgressBar.setVisibility(View.VISIBLE);
			mDownloadProgressBar.setMax(mChapters.size());
			ExecutorService executorService = Executors
					.newFixedThreadPool(5);
			for (final Chapter chapter : mChapters) {
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						if (!mNeedStopDownload) {
							// The file name joins article id and chapter id, so article 12 with
							// chapter 345 gives "12345.txt" in the cache directory.
							String filePath = MyFilesManager.getCacheImgDir(getApplicationContext())
									+ mBookWeb.articleID + chapter.chapterId + ".txt";
							File sdFile = new File(filePath);
							if (!sdFile.exists() || sdFile.length() <= 5) {
								String content = NetDataUtil.getBookContents(getApplicationContext(),
										NetWorkSetting.CHAPTER_CONTENT_URL,
										mBookWeb.articleID, chapter.chapterId);

								if (!NullUtil.isNull(content)) {
									FileUtil.saveAsFile(content, filePath);
								}
							}

							// Only tasks that ran post a count; skipped tasks post nothing, so
							// after a stop the bar no longer advances.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									// Counted on the main thread, so the pool's threads lose no count.
									++downloadCount;
									mDownloadProgressBar.setProgress(downloadCount);
									// Finished once the count reaches the chapter total. Setting
									// the stop flag makes any tasks still queued skip their work,
									// and the button is ready to start a download again.
									if (downloadCount >= mChapters.size()) {
										downloadCount = mChapters
												.size();

										UIUtil.showToast(getApplicationContext(),
												"全本下载\"" + mBookWeb.articlename + "\"完成!");
										mNeedStopDownload = true;
										mIsDownloading = false;
										downloadBtn.setText("全本下载");
									}
								}
							});
						}
					}
				});
			}
			// shutdown accepts no new tasks but lets queued ones run; they skip once the stop flag
			// is set.
			executorService.shutdown();

			// The book record is saved as soon as tasks are submitted, not when downloading ends.
			saveBookToDB();
		}
	}

	/** 保存书籍信息到数据库 */
	private void saveBookToDB() {
		// A record is inserted only when none exists (id 0), pointing its file path at the first
		// chapter's file named as in downloadAllBook.
		Book bookDB = mProviderBooks.queryBook(mBookWeb.articleID);
		/** 查询不到时存入数据库 */
		if (bookDB.id == 0) {
			Book book = new Book();
			book.id = mBookWeb.articleID;
			book.name = mBookWeb.articlename;
			book.rawFilePath = "";
			book.isAddBtn = false;
			book.readPercent = 0;
			book.pic_url = mBookWeb.picUrl;
			book.author = mBookWeb.author;
			book.intro = mBookWeb.intro;
			book.bookSize = mBookWeb.size;
			book.caption = mBookWeb.caption;
			book.last_chapter = mBookWeb.lastchapter;

			if (!NullUtil.isNull(mChapters)) {
				book.filePath = MyFilesManager.getCacheImgDir(getApplicationContext())
						+ mBookWeb.articleID + mChapters.get(0).chapterId + ".txt";
				book.chapterID = mChapters.get(0).chapterId;

				mProviderBooks.insertBookToDB(book);
			} else {
				MLog.d(TAG, "未取到目录信息，无法保存");
			}
		}
	}

	/*** 启动更多评论界面 ***/
	private void startActComment() {
		// ActBookComment receives the article id and name under these extra keys.
		Intent intent = new Intent(this, ActBookComment.class);
		intent.putExtra("book_article_Id", mBookWeb.articleID);
		intent.putExtra("book_article_name", mBookWeb.articlename);
		startActivity(intent);
	}

	/** 返回,如果显示目录则显示详情反之返回 */
	private boolean back() {
		// When the details view is hidden the contents list is showing, so back returns to details
		// instead of closing.
		if (mChapterScrollView.getVisibility() == View.GONE) {
			showScrollView();
			return true;
		}

		finish();
		return false;
	}

	private ProgressDialog mProgressDialog;

	private void hideDialog() {
		if (mProgressDialog != null) {
			// The field is nulled after dismissing so a second call does nothing.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideDialog();

		/** 退出时更新书籍信息 */
		if (mProviderBooks != null) {
			if (mBookWeb != null) {
				Book book = mProviderBooks.queryBook(mBookWeb.articleID);
				if (book.id != 0) {
					book.intro = mBookWeb.intro;
					book.author = mBookWeb.author;
					book.bookSize = mBookWeb.size;
					book.caption = mBookWeb.caption;
					book.last_chapter = mBookWeb.lastchapter;
					mProviderBooks.updateBookToDB(book);
				}
			}
		}

		/** 停止下载 */
		mNeedStopDownload = true;

		/** 刷新数据库目录 */
		if (mBookWeb != null) {
			refreshDBChapters();
		}
	}

	/** 刷新数据库目录 */
	private void refreshDBChapters() {
		// Fetches the web list on a background thread; an empty database gets the whole list,
		// otherwise only entries past the stored count are inserted, by position: 100 stored and
		// 103 online insert indices 100 to 102.
		new Thread() {
			public void run() {
				super.run();
				ArrayList<Chapter> dbDatas = mProviderChapters
						.queryChapterList(mBookWeb.articleID);
				ArrayList<Chapter> webDatas = NetDataUtil.getChapters(getApplicationContext(),
						NetWorkSetting.CHAPTER_URL, mBookWeb.articleID);

				if (NullUtil.isNull(dbDatas)) {
					/** 插入数据 */
					mProviderChapters.insertChapterListToDB(webDatas);
				} else {
					MLog.d(TAG, "refreshDBChapters() dbDatas.size()="
							+ dbDatas.size() + " webDatas.size()"
							+ webDatas.size());
					/*** 在线更新 */
					if (dbDatas.size() < webDatas.size()) {
						ArrayList<Chapter> appendDatas = new ArrayList<Chapter>();
						for (int i = dbDatas.size(), size = webDatas.size(); i < size; i++) {
							appendDatas.add(webDatas.get(i));
							MLog.d(TAG, "appendDatas i=" + i
									+ " webDatas.get(i)="
									+ webDatas.get(i).chapterName);
						}
						dbDatas.addAll(appendDatas);
						mProviderChapters.insertChapterListToDB(appendDatas);
					}
				}

			}
		}.start();
	}
}
