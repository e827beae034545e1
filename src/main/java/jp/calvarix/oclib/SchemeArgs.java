package jp.calvarix.oclib;

public class SchemeArgs {
	// 引数（受け渡し用内部変数）
	public static String Args;

    // 引数受け渡し メソッド(Unityで使用)
    public String GetArgs() {
		return Args;
	}

	// 引数クリア メソッド(Unityで使用)
	public void  ClearArgs() {
		// Clears to an empty string, not null.
		Args = "";
	}
}
