/*
 * Shows one notice from a ProgramInfo passed as bytes in the arguments. The date and title go into
 * text views, and the body is wrapped in a small HTML page and loaded into an AuthView. Links the
 * AuthView opens are sent to the activity's openUrl.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.obnotor.ProgramInfo;
import app.obnotor.ProgramTime;
import app.feed.TextFormatter;
import app.web.AuthView;

public class NoticeFragment extends BaseFragment {
    AuthView authView;

    public static NoticeFragment newInstance(ProgramInfo programInfo) {
        Bundle args = new Bundle();
        // Serialized with toBytes here and read back with fromBytes in onViewCreated.
        args.putByteArray("info", programInfo.toBytes());
        NoticeFragment f = new NoticeFragment();
        f.setArguments(args);
        return f;
    }

    // Wraps the notice body in a minimal HTML page.
    public String buildHtml(ProgramInfo programInfo) {
       // The body is formatted with formatText(..., true) and placed in one paragraph, under a
       // head that declares UTF-8 and adds padding.
       return "<head>"
                +"<style>body{padding:1em}</style>"
                +"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                + "</head>"
                + "<body><p>" + TextFormatter.formatText(programInfo.body, true) + "</p></body>";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an activity, neither the header nor the AuthView is set up.
        if (delegate.getActivity() == null) return;
        HeaderViews.bindHeader(delegate, view, true, "お知らせ", 1);
        authView = new AuthView(delegate.getActivity().host, delegate.getController(), delegate.getConfig(), true, view.findViewById(R.id.AuthView), "information detail", new AuthView.AuthCallback() {
            @Override
            public void onClosed() {
            }

            @Override
            public void onPageLoaded(String url) {
            }

            // Only URL opening is forwarded; the close and page-loaded callbacks do nothing.
            @Override
            public void onOpenUrl(String url) {
                if (delegate.getActivity() == null) return;
                delegate.getActivity().openUrl(url);
            }
        });

        // Any failure while decoding the bytes or filling the views is printed, and the remaining
        // fields stay as laid out.
        try {
            Bundle bundle = getArguments();
            ProgramInfo programInfo = ProgramInfo.fromBytes(bundle.getByteArray("info"));
            // A null ProgramInfo leaves the date, title and body empty.
            if (programInfo != null) {
                ((TextView)view.findViewById(R.id.Notice_Date)).setText(ProgramTime.formatFullDateWeekdayFromMillis(programInfo.getDateMillis()));
                ((TextView)view.findViewById(R.id.TitleText)).setText(TextFormatter.formatText(programInfo.title, false));
                authView.loadData(buildHtml(programInfo), "text/html");
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        View v = getView();
        if (v != null) {
            HeaderViews.clearClickListeners(v);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
