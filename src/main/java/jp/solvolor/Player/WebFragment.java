/*
 * Shows a titled header and a web page for a URL, keeping url, title and theme across recreation.
 * Values come from the arguments set by newInstance() on first creation and from saved state
 * afterwards. The AuthView controller is created in onViewCreated, loads the URL in
 * onViewStateRestored and is destroyed in onDestroyView, so each new view loads the page again.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import app.web.AuthView;

public
class WebFragment extends BaseFragment
{
String url;
String title;
boolean blueTheme;
AuthView webController;

public static
WebFragment newInstance( String url , String title , boolean blueTheme )
{
Bundle args = new Bundle();
args.putString( "url" , url );
args.putString( "title" , title );
args.putBoolean( "is_blue" , blueTheme );

WebFragment self = new WebFragment();
self.setArguments( args );

return self;
}

@Override
public void onCreate( Bundle savedInstanceState )
{
super.onCreate( savedInstanceState );

// Saved state wins over arguments; both use the same three keys, so either source fills the same
// fields.
if( savedInstanceState != null )
{
url = savedInstanceState.getString( "url" );
title = savedInstanceState.getString( "title" );
blueTheme = savedInstanceState.getBoolean( "is_blue" );
}
else
{
Bundle args = getArguments();
if( url == null ) url = args.getString( "url" );
if( title == null ) title = args.getString( "title" );
blueTheme = args.getBoolean( "is_blue" );
}

}

@Override
public View onCreateView( LayoutInflater inflater , ViewGroup container ,
Bundle savedInstanceState )
{
return inflater.inflate( LayoutIds.frag_web , container , false );
}

@Override
public void onDestroy()
{

super.onDestroy();
}

@Override
public void onDestroyView()
{
HeaderViews.clearClickListeners( getView() );

super.onDestroyView();
// Runs after super; webController is null here when onViewCreated returned early, since that
// leaves it unset, so it is checked first.
if( webController != null ) webController.destroy();
webController = null;
}

@Override
public void onViewCreated( View view , Bundle savedInstanceState )
{
super.onViewCreated( view , savedInstanceState );
// With no activity the method returns before creating the controller, and the later load and
// destroy steps then skip it.
if( delegate.getActivity() == null ) return;

HeaderViews.bindHeader( delegate , view , blueTheme , title , 1 );

webController = new AuthView(
delegate.getActivity().host ,
delegate.getController() ,
delegate.getConfig() ,
false ,
view.findViewById( ViewIds.web_view ) ,
"frag_web" ,
new AuthView.AuthCallback()
{
@Override
public
void onOpenUrl( String url )
{
// The callback may fire after the fragment has lost its activity, in which case the URL is
// dropped.
if( delegate.getActivity() == null )
return;
delegate.getActivity().openUrl( url );
}

@Override
public
void onPageLoaded( String url )
{

}
@Override
public
void onClosed() {

}
}
);
WebSettings settings = webController.getWebView().getSettings();
// Lets the page use its own viewport width and start zoomed out to fit the view.
settings.setUseWideViewPort( true );
settings.setLoadWithOverviewMode( true );
}

@Override
public void onViewStateRestored( Bundle savedInstanceState )
{
super.onViewStateRestored( savedInstanceState );
// Loading happens here rather than in onViewCreated; this callback runs after each view creation,
// with or without saved state.
if( webController != null ) webController.loadUrl( url );
}

@Override
public void onSaveInstanceState( Bundle outState )
{
super.onSaveInstanceState( outState );
outState.putString( "url" , url );
outState.putString( "title" , title );
outState.putBoolean( "is_blue" , blueTheme );
}

}
