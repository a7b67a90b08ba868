/*
 * Shows a gallery article as a swipeable image pager above styled HTML in a web view. loadViews
 * must run before configureViews, which loads the article HTML wrapped in the company CSS, sizes
 * the pager to the element's gallery images and tints the web view background. Tapping an image
 * opens the full gallery at the current page. InnerWebClient routes links in the HTML to phone
 * calls, maps, email, an external-link dialog or attachment viewing.
 */
package com.brilalio.mycompany.hierarchical;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.brilalio.mycompany.R;
import com.brilalio.mycompany.gallery.GalleryActivity;
import com.brilalio.mycompany.gallery.GalleryElement;
import com.brilalio.mycompany.util.HtmlUtil;
import com.brilalio.mycompany.util.OpenLinkDialogBuilder;
import com.viewpagerindicator.PageIndicator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.weltalor.util.FrequentIntents;

public class GalleryArticleDetailFragment extends HierarchicalElementFragment {

    protected ViewPager viewPager;
    protected ScrollView scrollView;
    protected WebView webView;
    protected PageIndicator pagerIndicator;
    protected ViewGroup pagerContainer;

    public GalleryArticleDetailFragment() {
        super();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_image_html_detail;
    }

    @Override
    protected void loadViews(View rootView, Bundle arguments) {
        super.loadViews(rootView, arguments);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        pagerContainer = (ViewGroup)rootView.findViewById(R.id.pagerContainer);
        viewPager = (ViewPager)rootView.findViewById(R.id.imagePager);
        pagerIndicator = (PageIndicator)rootView.findViewById(R.id.indicator);
        webView = (WebView)rootView.findViewById(R.id.webView);
        webView.setPadding(0, 0, 0, 0);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void configureViews() {
        // The element must be a GalleryArticleElement; otherwise this cast throws
        // ClassCastException.
        GalleryArticleElement e = (GalleryArticleElement)getElement();

        String css = getManager().getCompany().getCommonCSS();
        String content = e.getHTMLContent();

        content = HtmlUtil.getStyledHTML(css, content);
        webView.setWebViewClient(new InnerWebClient());
        webView.loadDataWithBaseURL("fake://not/needed", content, "text/html", "utf-8", "");

        int numElements = getElement().getGalleryElements().size();

        if(numElements > 0) {
            View indicatorView = (View)pagerIndicator;
            // The page indicator is hidden when there is a single image, since there is nothing to
            // swipe to; with no images the whole pager container is hidden instead.
            indicatorView.setVisibility(numElements==1 ? View.GONE : View.VISIBLE);
            viewPager.setAdapter(getImageGalleryPagerAdapter());
            pagerIndicator.setViewPager(viewPager);
        } else {
            pagerContainer.setVisibility(View.GONE);
        }

        webView.setBackgroundColor(getManager().getCompany().getBackgroundColor().getFirstColor());


        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(10, 10, 10, 10);
    }


    private PagerAdapter getImageGalleryPagerAdapter() {
        return new PagerAdapter() {
            @Override
            public Object instantiateItem(View collection, int position) {

                ImageView imageView = new ImageView(getActivity(), null);
                imageView.setAdjustViewBounds(true);

                // position indexes the element's gallery list directly, so this lookup and
                // getCount must read the same list.
                GalleryElement ge = getElement().getGalleryElements().get(position);

                imageView.setImageBitmap(getBitmapManager().get(ge.getImageKey()));
                imageView.setOnClickListener(imageClickListener);

                ((ViewPager) collection).addView(imageView, 0);
                return imageView;
            }

            @Override
            public void destroyItem(View collection, int position, Object view) {
                ((ViewPager) collection).removeView((View) view);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the ImageView itself, so an identity check matches a view to
                // its page.
                return view == ((View) object);
            }

            @Override
            public Parcelable saveState() {
                // Returning null means the adapter saves no page state.
                return null;
            }

            @Override
            public int getCount() {
                return getElement().getGalleryElements().size();
            }

        };
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the current page shows, so it is the one tapped.
            if(getElement().getGalleryElements().size() > 0) {
                // The whole gallery list and the current index are passed, so the gallery opens on
                // the same image.
                Intent intent = GalleryActivity.GetStartIntent(getNudgeActivity(), getElement().getGalleryElements(), viewPager.getCurrentItem());
                getNudgeActivity().slideActivity(intent);
            }
        }
    };


    private class InnerWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("plustel://")) {
                String phone = url.replace("plustel://", "");
                FrequentIntents.CallPhone(getActivity(), phone);
            } else if(url.startsWith("plusmaps://")) {
                String mapsurl = url.replace("plusmaps://", "http://");
                FrequentIntents.OpenURL(getActivity(), mapsurl);
            } else if(url.startsWith("mailto:")) {
                String email = url.replace("mailto:","");
                FrequentIntents.SendEmail(getActivity(),email,"","");
            } else if(url.startsWith("http://") || url.startsWith("https://")) {
                // Web links are not followed in place; the user confirms opening them through a
                // dialog.
                AlertDialog alertDialog = OpenLinkDialogBuilder.CreateForURL(getActivity(), url);
                alertDialog.show();
            } else {
                Pattern regEx = Pattern.compile("\\w+://mca_\\w+");

                Matcher matcher = regEx.matcher(url);
                if(matcher.matches()) {
                    // then it's an attachment
                    String remoteId = StringUtils.substringAfter(url, "://");
                    Attachment attachment = getElement().getAttachmentWithRemoteId(remoteId);
                    if(attachment!=null) {
                        AttachmentViewer viewer = new AttachmentViewer();
                        viewer.displayAttachmentContents(getActivity(), attachment);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_attachment_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Returning true for every URL stops the web view from navigating on its own, so only
            // the handling above takes place.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Posting the scroll defers it until after the work already queued on the view, so the
            // page ends up at the top once the HTML has loaded.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
        }

    }
}
