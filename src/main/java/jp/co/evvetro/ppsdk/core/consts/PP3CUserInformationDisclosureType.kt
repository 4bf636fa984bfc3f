/*
 * Selects how user information disclosure is presented; value gives each style a fixed integer.
 */
package jp.co.evvetro.ppsdk.core.consts

enum class PP3CUserInformationDisclosureType (val value: Int) {
    /**
     * Web
     */
    WebView(0),

    /**
     * Dialog
     */
    Dialog(1),

    /**
     * 画面下半分のビュー
     */
    LowerHalfView(2),
}
