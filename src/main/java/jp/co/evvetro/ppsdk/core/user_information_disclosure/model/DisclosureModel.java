/*
 * Holds the disclosure type, a fetcher, and a URL built from a configured domain plus a user agent
 * for this app's package. It fetches content by handing the call to the injected fetcher. It also
 * supplies a fixed Japanese title and message for showing an error.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model;

import android.content.Context;

import jp.co.evvetro.ppsdk.core.consts.PP3CConst;
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType;
import jp.co.evvetro.ppsdk.core.network.request.ContentFetcher;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo;
import jp.co.evvetro.ppsdk.core.util.AppContextUtil;
import jp.co.evvetro.ppsdk.core.util.UserAgentBuilder;

public final class DisclosureModel implements ContentFetcher {
    public final PP3CUserInformationDisclosureType type;
    public final ContentFetcher request;
    public final String userAgent;
    public String urlPath;

    public DisclosureModel(final Context context, PP3CUserInformationDisclosureType type, ContentFetcher request) {
        super();
        this.type = type;
        this.request = request;
        // Built once here; buildUrlPath reads it, so it must be set before that call.
        this.userAgent = UserAgentBuilder.build("android/" + AppContextUtil.getPackageName(context));
        buildUrlPath();
    }

    public static DisclosureInfo createErrorInfo() {
        final DisclosureInfo result = new DisclosureInfo();
        result.title = "エラー";
        result.message = "現在のネットワークは接続できません。\nしばらく経ってから、もう一度接続を試してください。";
        return result;
    }

    @Override
    public String fetch(final String url) {
        return request.fetch(url);
    }

    public void buildUrlPath() {
        // Calling this again rebuilds the URL, for instance after the configured domain changes,
        // since the user agent is final and stays the same.
        urlPath = "https://" + PP3CConst.INSTANCE.getUserInformationDisclosureDomain() + "/ppsdk3/" + userAgent;
    }
}
