package jp.solvolor.Player;

/**
 * The same rule applies here as elsewhere: the name is the value in hex under the 0x7F0F prefix,
 * so 0x7F0F0002 is 2131689474. There is no entry for 0x7F0F0001.
 */
public abstract class StyleIds {
	public static int ID_7F0F0000 = 2131689472;
	public static int ID_7F0F0002 = 2131689474;

	// The policy text: a raw resource, read by ActCustomSchema.loadPolicyText.
	public static int policyTextRes = R.raw.policy_text_res;
}
