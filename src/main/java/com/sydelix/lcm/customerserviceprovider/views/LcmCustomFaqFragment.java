/*
 * Shows frequently asked questions grouped by tag. Once the view exists, it fetches a tag-to-items
 * map from the domain's /rest/faq/info endpoint through FaqBusiness, fills a TagGroup with one tag
 * per key and lists the first tag's questions and answers. Tapping a tag or a configuration change
 * goes through renderingView, which replaces the shared mList and installs a fresh adapter.
 * Answers are rendered as HTML, and their links are rewritten so a tap opens LcmWebViewActivity
 * instead of URLSpan's default view intent. Tag margins, widths and spacing are scaled from the
 * screen width on a 320-unit base.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;

@SuppressLint("ValidFragment")
public class LcmCustomFaqFragment extends LcmCustomeFragment {
    private final String TAG = LcmCustomFaqFragment.class.getSimpleName();
    private String domain;
    /**
     * Root view inflated once and reused across onCreateView calls; volatile so a write is visible
     * to other threads that read it.
     */
    private volatile  View self = null;

    private TagGroup mTagGroup;
    private DisplayMetrics displayMetrics;
    /**
     * Rows of the tag currently shown. getView reads each map through the keys "question" and
     * "answer", and renderingView replaces the whole list.
     */
    private List<HashMap<String, String>> mList;
    private ListView listView;

    private Activity mActivity;

    private ListView lv;

    private TextView sendTv;
    private EditText contentEditText;

    private Timer timer;
    private final long DELTA_TIME_IN_SECONDS = 10l * 60;
    private final long FETCH_PERIOD = 5 * 1000;
    private final int FETCH_NUMBER = -10;
    private final int SENDING_STATUS = 1;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Passes the domain through the arguments bundle, which the framework keeps when it recreates
     * the fragment; onViewCreated reads it back under the same "domain" key.
     */
    public static LcmCustomFaqFragment newInstance(String domain){
        LcmCustomFaqFragment fragment=new LcmCustomFaqFragment();
        Bundle bundle=new Bundle();
        bundle.putString("domain",domain);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Makes links in an HTML-rendered TextView tappable. LinkMovementMethod sends touches to
     * ClickableSpans, and each URLSpan is swapped for a FaqItemSpan over the same range that keeps
     * its URL and uses the link text as title. Text that is not Spannable only gets the movement
     * method.
     */
    private void textHtmlClick(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            URLSpan[] urlSpans = sp.getSpans(0, end, URLSpan.class);

            // Spans are rewritten on a copy; it holds the same characters, so offsets taken from
            // sp stay valid for style.
            SpannableStringBuilder style = new SpannableStringBuilder(text);

            for (URLSpan urlSpan : urlSpans) {
                FaqItemSpan faqItemSpan = new FaqItemSpan(urlSpan.getURL(), sp.subSequence(sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan)).toString());
                style.removeSpan(urlSpan);
                style.setSpan(faqItemSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            textView.setText(style);
        }
    }

    /**
     * Link span that opens its URL in LcmWebViewActivity, passing "url" and "title" extras.
     */
    class FaqItemSpan extends ClickableSpan {
        private String mUrl;
        private String mTitle;

        FaqItemSpan(String url, String title) {
            mUrl = url;
            mTitle = title;
        }

        @Override
        public void onClick(View widget) {
            // A link without a URL does nothing on tap.
            if (mUrl != null) {
                Intent intent = new Intent(getCurrentActivity(), LcmWebViewActivity.class);
                intent.putExtra("url", mUrl);
                intent.putExtra("title", mTitle);
                startActivity(intent);
            }
        }
    }

    final static class ViewHolder {
        TextView mQuestion;
        TextView mAnswer;

    }

    /**
     * Row count follows mList and is 0 while it is null, so a tag with no entry in the map shows
     * an empty list.
     */
    private class FaqItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // A row is inflated only when no recycled view is offered, and its two TextViews
                // are cached in a ViewHolder tag so reused rows skip the lookups.
                convertView = LayoutInflater.from(getCurrentActivity()).inflate(Res.getLayout(getContext(), "lcm_custom_faq_item"), null);
                holder = new ViewHolder();

                holder.mQuestion = (TextView) convertView.findViewById(Res.getId(getContext(), "faq_question"));
                holder.mAnswer = (TextView) convertView.findViewById(Res.getId(getContext(), "faq_answer"));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (mList == null || mList.isEmpty()) {
                return convertView;
            }

            HashMap<String, String> item = mList.get(position);

            holder.mQuestion.setText(item.get("question"));

            String answer = item.get("answer");

            // With an empty or missing answer the text is cleared, so a recycled row shows no
            // old answer.
            if (answer != null && !answer.isEmpty()) {
                holder.mAnswer.setText(Html.fromHtml(answer));
                textHtmlClick(holder.mAnswer);
            } else {
                holder.mAnswer.setText("");
            }

            return convertView;
        }
    }

    /**
     * Tag-to-rows map from the last successful fetch. It is null until then, which makes
     * onConfigurationChanged do nothing and renderingView only log.
     */
    HashMap<String,List<HashMap<String, String>>> faqInfoList = null;

    /**
     * Rebuilds the tag strip from the cached map with sizes recomputed from the current screen
     * width, then re-selects the first tag and re-renders its list, as the success path in
     * onViewCreated does.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CSLog.d(TAG, "onConfigurationChanged");
        if(faqInfoList != null){
            mTagGroup.removeAllViews();
            Set<String> tags = faqInfoList.keySet();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTagGroup.getLayoutParams();
            displayMetrics = getCurrentActivity().getResources().getDisplayMetrics();
            // Margins are 31/320 of the width in integer math: at 1080 pixels, 1080*31/320 = 104
            // (104.625 truncated).
            lp.leftMargin = lp.rightMargin = (displayMetrics.widthPixels * 31)/320;
            mTagGroup.setLayoutParams(lp);
            int index = 0;
            for (String tag : tags) {
                mTagGroup.appendTag(tag);
                TagGroup.TagView tagView = mTagGroup.getTagAt(index);
                // Minimum tag width is 57/320 of the screen width, for example 192 pixels at 1080.
                tagView.setMinWidth((displayMetrics.widthPixels * 57) / 320);
                if(index == 0){
                    tagView.setSelected(true);
                    tagView.setChecked(true);
                    renderingView(tag);
                }
                index ++;
            }
            // Spacing is 10/320 of the width, 33 pixels at 1080.
            mTagGroup.setHorizontalSpacing((displayMetrics.widthPixels*10)/320);
            mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                @Override
                public void onTagClick(String tag) {
                    CSLog.d(TAG, "tag0:" + tag);
                    renderingView(tag);
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 第一次进入
        if (self == null) {
            self = inflater.inflate(Res.getLayout(getCurrentActivity(), "lcm_custom_faq"), null);
        }
        // 避免多次调用 onCreateView 的时候报错
        if (self.getParent() != null) {
            ((ViewGroup) self.getParent()).removeView(self);
        }
        return self;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            domain = getArguments().getString("domain");
            CSLog.d(TAG,"arguments domain:" + getArguments().getString("domain"));
        }
		// getView() here returns the cached self that onCreateView handed back.
		mTagGroup = (TagGroup) getView().findViewById(Res.getId(getContext(), "lcm_faq_tagGroup"));
        listView = (ListView) getView().findViewById(Res.getId(getContext(), "faq_lv_content"));
        // 设置边距相同
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTagGroup.getLayoutParams();
		displayMetrics = getCurrentActivity().getResources().getDisplayMetrics();
        lp.leftMargin = lp.rightMargin = (displayMetrics.widthPixels * 31)/320;
        mTagGroup.setLayoutParams(lp);
        // The request is asynchronous and the listener fills the tags and list when data arrives.
        // A failure is only logged, which leaves faqInfoList null and the tag strip empty.
        final FaqBusiness faqBusiness = FaqBusiness.getInstance();
        faqBusiness.updateData(getCurrentActivity(),
                domain + "/rest/faq/info",
                new FaqBusiness.OnResponseListener() {
                    @Override
                    public void onFail(VolleyError error) {
                        CSLog.e(TAG,String.valueOf(error));
                    }

                    @Override
                    public void onSuccess(HashMap<String, List<HashMap<String, String>>> faqInfoList) {
                        LcmCustomFaqFragment.this.faqInfoList = faqInfoList;
                        // 遍历集合
                        int index = 0;
                        // Tags appear in HashMap key order, which is unspecified, so the
                        // preselected tag is whichever key iterates first. getTagAt(index) relies
                        // on tags being appended to an empty group so that their positions match
                        // index.
                        for (String tag : faqInfoList.keySet()) {
                            mTagGroup.appendTag(tag);
                            TagGroup.TagView tagView = mTagGroup.getTagAt(index);
                            tagView.setMinWidth((displayMetrics.widthPixels * 57) / 320);
                            if(index == 0){
                                tagView.setSelected(true);
                                tagView.setChecked(true);
                                LcmCustomFaqFragment.this.renderingView(tag);
                            }
                            index ++;
                        }
                        mTagGroup.setHorizontalSpacing((displayMetrics.widthPixels*10)/320);
                        mTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                            @Override
                            public void onTagClick(String tag) {
                                CSLog.d(TAG, "tag0:" + tag);
                                LcmCustomFaqFragment.this.renderingView(tag);
                            }
                        });
                }
        });
	}

    /**
     * Shows the rows for tag by replacing mList and setting a new adapter, so the ListView
     * re-reads everything. A tag absent from the map yields a null list and an empty view.
     */
    protected void renderingView(String tag){
        if(faqInfoList != null){
            mList = faqInfoList.get(tag);
            listView.setAdapter(new FaqItemAdapter());
        }else{
            CSLog.e(TAG,"faqInfoList is null");
        }
    }



}
