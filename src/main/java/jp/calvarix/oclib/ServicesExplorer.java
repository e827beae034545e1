/*
 * Checks whether any running service matches a comma-separated list of wildcard names, and returns
 * the matched text or null. Each name becomes a regex, the started services' class names are
 * joined one per line, and the patterns are tried in input order so that the first hit wins.
 */
package jp.calvarix.oclib;

import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServicesExplorer {
	// 既にサービスが存在しているかチェックする
	public static String existsService(String serviceName) {
		// 複数指示対応
		String[] serviceNames = serviceName.split(",");
		Pattern[] sPattern = new Pattern[serviceNames.length];
		int i = 0;
		for(String sn : serviceNames) {
			if(sn != null && ! sn.isEmpty()) {
				// Only '.' and '*' are translated, so 'com.a.*' becomes 'com\.a\..*'; because '.'
				// does not match newlines, a match ends at its own line. Matches are unanchored,
				// so 'Foo' returns just 'Foo' out of 'com.x.FooService'.
				String regex = sn.replace(".", "\\.").replace("*", ".*");
				sPattern[i++] = Pattern.compile(regex);
			}
		}

		// サービスの存在チェック
		ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// すべてのサービスを取得
		List<ActivityManager.RunningServiceInfo> runningService = manager.getRunningServices(Integer.MAX_VALUE);
		// サービス名リスト生成
		if(runningService != null) {
			StringBuilder sb = new StringBuilder();
			for (ActivityManager.RunningServiceInfo ri : runningService) {
				// 起動されていないサービスは対象外
				if(! ri.started && (ri.flags & ActivityManager.RunningServiceInfo.FLAG_STARTED) != 1) continue;

				// リスト生成
				sb.append(ri.service.getClassName());
				sb.append('\n');
			}
			String runningServiceList = sb.toString();

			// 名義チェック
			for (Pattern p : sPattern) {
				// 空指定の分は末尾が未設定のまま残る
				if(p != null) {
					Matcher m = p.matcher(runningServiceList);
					if (m.find()) return m.group();
				}
			}
		}
		return null;
	}

}
