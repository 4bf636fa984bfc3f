/*
 * Builds a bottom-anchored, cancelable purchase dialog whose menu has one row for each non-empty
 * store link in the feed entry, each row followed by a divider. The static create method does all
 * the setup and returns the Dialog. The instance it builds stays alive only as the click listener,
 * holding the dialog and the callback. Tapping a store row dismisses the dialog and then hands
 * that row's URL to the callback, while the cancel button only dismisses.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.solvolor.LibClient.SolvolorFeed;

public class V6DlgPurchase implements View.OnClickListener {

	public static Dialog create(SolvolorFragmentEnv env, boolean is_blue, SolvolorFeed entry, Callback callback){
		V6DlgPurchase obj =new V6DlgPurchase();
		obj.env =env;
		obj.callback =callback;
		obj.is_blue =is_blue;
		
		obj.dialog =new Dialog(env.act(),R.style.ShareTargetDialogTheme);
		obj.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		obj.dialog.setCancelable(true);
		obj.dialog.setCanceledOnTouchOutside(true);

		View content =env.getLayoutInflater().inflate(R.layout.v6_dlg_purchase,null,false);
		obj.dialog.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		obj.btnCancel =content.findViewById(R.id.btnCancel);
		obj.btnCancel.setOnClickListener(obj);
		obj.btnCancel.setBackgroundResource(is_blue?R.drawable.state_button_bg_round17_blue:R.drawable.state_button_bg_round17_pink);

		// 購入先リスト
		LinearLayout llMenu = (LinearLayout) content.findViewById(R.id.llMenu);
		// Clears the inflated menu so only the rows added below appear; if both links are empty
		// the menu stays empty and only the cancel button remains.
		llMenu.removeAllViews();
		
		// The Recochoku row, when present, always comes before the Amazon row.
		if( ! TextUtils.isEmpty( entry.recochoku ) ){
			addMenuButton(obj,llMenu,env,is_blue, R.drawable.purchase_rekochoku, "レコチョクで購入",entry.recochoku);
			addMenuDivider(llMenu,env,is_blue);
		}
		if( ! TextUtils.isEmpty( entry.amazon  ) ){
			addMenuButton(obj,llMenu,env,is_blue, R.drawable.purchase_amazon, "Amazonで購入",entry.amazon);
			addMenuDivider(llMenu,env,is_blue);
		}

		obj.dialog.getWindow().setGravity(Gravity.BOTTOM);
		obj.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return obj.dialog;
	}

	private static void addMenuDivider(LinearLayout llMenu,SolvolorFragmentEnv env,boolean is_blue){
		View viewSep = new View( env.act() );
		viewSep.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, env.dp2px_int(0.5f)));
		viewSep.setBackgroundColor(is_blue?0xff7fb8cf:0xffdf9dad);
		llMenu.addView(viewSep);
	}

	private static void addMenuButton(V6DlgPurchase obj,LinearLayout llMenu,SolvolorFragmentEnv env,boolean is_blue,int icon_id,String text,String url){
		View item = env.getLayoutInflater().inflate(R.layout.v6_btn_purchase_target,llMenu,false);
		// Every store row shares the btnShare id so onClick handles them in one case; the URL kept
		// in the tag is what tells the rows apart.
		item.setId( R.id.btnShare );
		item.setTag(url);
		item.setOnClickListener(obj);
		ImageView ivIcon = (ImageView) item.findViewById(R.id.ivIcon);
		ImageView ivArrow = (ImageView) item.findViewById(R.id.ivArrow);
		TextView tvText = (TextView) item.findViewById(R.id.tvText);
		ivIcon.setImageResource( icon_id );
		ivArrow.setImageResource( is_blue ? R.drawable.arrow_right_2854_blue : R.drawable.arrow_right_2854_pink );
		tvText.setText( text );
		llMenu.addView( item );
	}
	Dialog dialog;
	SolvolorFragmentEnv env;
	Callback callback;

	public interface Callback{
		void onClick(String url);
	}

	View btnCancel;
	boolean is_blue;

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.btnCancel:
			dialog.dismiss();
			break;
		// Dismisses before calling back, so the callback runs with the dialog already closing; the
		// tag is the String URL stored by addMenuButton.
		case R.id.btnShare:
			dialog.dismiss();
			callback.onClick( (String) v.getTag() );
			break;
		}
	}

}
