package jp.calvarix.oclib;

import android.app.Activity;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * プロセス実行結果判定クラス
 */
public class ProcessExecutionResultDetector {

    /**
     * 読み取り上限行数
     */
    private static final int _maxReadLines  = 100;

    /**
     * 最大実行可能時間
     */
    private static final int _maxProcessThreadTime = 2000;

    /**
     * 改行コード
     */
    private static final String LINE_SEPARATOR  = System.getProperty("line.separator");

    // ----------------------------

    /**
     * 実行コマンド
     */
    private String _command;

    /**
     * エミュレータ判定パターン一覧
     */
    private String[] _emulatorPatterns;

    /**
     * エミュレータ判定コールバック
     */
    private IEmulatorDetectReceiver _receiver;

    /**
     * 実行スレッド
     */
    private Thread _thread;

    /**
     * タイムアウト処理
     */
    private Runnable _timeout;

    /**
     * アクティビティインスタンス
     */
    private final Activity _activity;

    /**
     * プロセス実行結果判定インタフェース
     */
    public interface IProcessResult {
        /**
         * プロセス実行結果判定
         * @param patterns 検知対象のパターン配列
         * @return true=一致するパターンあり, false=一致なし
         */
        boolean isResultMatchAnyPattern(String[] patterns);

        /**
         * プロセス実行結果取得
         * @return プロセス実行結果
         */
        String getResult();
    }

    /**
     * プロセス実行結果判定(成功)
     */
    public static class SuccessResult implements IProcessResult {

        /**
         * プロセスの実行結果
         */
        private String _result;

        /**
         * コンストラクタ
         * @param result プロセスの実行結果
         */
        public SuccessResult(String result) {
            _result = result;
        }

        @Override
        public String getResult() {
            return _result;
        }

        @Override
        public boolean isResultMatchAnyPattern(final String[] patterns) {
            for (String pattern : patterns) {
                // 検知対象パターンが存在する場合、trueを返す
                if (_result.contains(pattern)) {
                    return true;
                }
            }
            // 検知対象パターンが存在しない場合、falseを返す
            return false;
        }
    }

    /**
     * プロセス実行結果判定(失敗)
     */
    public static class FailureResult implements IProcessResult {

        /**
         * プロセスの実行結果
         */
        private String _result;

        /**
         * プロセスのステータスコード
         */
        private int _statusCode;

        /**
         * コンストラクタ
         * @param result プロセスの実行結果
         * @param statusCode プロセスのステータスコード
         */
        public FailureResult(final String result, final int statusCode) {
            _result = result;
            _statusCode = statusCode;
        }

        @Override
        public String getResult() {
            return _result;
        }

        /**
         * プロセスのステータスコード
         * @return プロセスのステータスコード
         */
        public int getstatusCode() {
            return _statusCode;
        }

        @Override
        public boolean isResultMatchAnyPattern(final String[] patterns) {
            // A failed run, a timeout or a thrown exception never counts as a match, so each of
            // them ends up reported as "not an emulator".
            return false;
        }
    }

    /**
     * コンストラクタ
     * @param activity アクティビティ
     */
    public ProcessExecutionResultDetector(final Activity activity) {
        _activity = activity;
    }

    /**
     * 実行コマンド設定処理
     * @param command コマンド
     */
    public void setExecuteCommand(final String command) {
        if (command == null) {
            // 強制的に空文字列に設定
            _command = "";
            return;
        }

        String str = command.trim();
        if (str.isEmpty()) {
            // 強制的に空文字列に設定
            _command = "";
        }
        _command = str;
    }

    /**
     * エミュレータパターン設定
     * @param patterns パターン文字列
     */
    public void setEmulatorPatterns(final String[] patterns) {
        // A null array is stored as an empty one, so both evaluateEmulator variants return false
        // instead of throwing.
        _emulatorPatterns = patterns == null ? new String[0] : patterns;
    }

    /**
     * プロセス実行処理
     * @param commands コマンド
     * @return 実行結果
     */
    private static IProcessResult executeSubProcess(final String...commands) {
        try {
            // A failure result is returned here instead of throwing, so callers only ever see an
            // IProcessResult.
            if (commands == null || commands.length == 0) {
                return new FailureResult("commands is empty.", -1);
            }

            ProcessBuilder builder = new ProcessBuilder(commands);
            Process process = builder.start();
            try {
                // Both streams are read while the shell runs, so a full pipe cannot block it.
                FutureTask<String> output = readStreamAsync(process.getInputStream());
                FutureTask<String> error = readStreamAsync(process.getErrorStream());
                // This blocks until the shell exits. An interrupt from the timeout makes waitFor
                // throw InterruptedException, which the catch below turns into a FailureResult
                // with -1.
                process.waitFor();

                int exitCode = process.exitValue();
                if (exitCode == 0) {
                    // Standard output is kept only on exit code 0. On any other code, standard
                    // error is kept together with that code.
                    return new SuccessResult(output.get());
                }

                return new FailureResult(error.get(), exitCode);
            } finally {
                // Ends the shell, if still running, and closes its streams.
                process.destroy();
            }
        } catch (Exception e) {
            // Any exception, including failure to start sh, maps to status -1.
            return new FailureResult(e.toString(), -1);
        }
    }

    /**
     * コマンド結合
     * @param commands コマンド
     * @return 結合済みコマンド
     */
    private static String joinCommand(final String[] commands) {
        if (commands == null || commands.length == 0) {
            return "";
        }
        if (commands.length == 1) {
            return commands[0];
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < commands.length; i++) {
            if (i > 0) {
                builder.append(" ");
            }
            builder.append(commands[i]);
        }
        return builder.toString();
    }

    /**
     * ストリームの内容を別スレッドで読み取る
     * @param stream ストリーム
     * @return ストリームの内容(最初の100行)
     */
    private static FutureTask<String> readStreamAsync(final InputStream stream) {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws IOException {
                return readStream(stream);
            }
        });
        new Thread(task).start();
        return task;
    }

    /**
     * ストリームの内容を読み取る(最初の100行まで)
     * @param stream ストリーム
     * @return ストリームの内容(最初の100行)
     * @throws IOException ストリームを読み込み中の例外
     */
    private static String readStream(final InputStream stream) throws IOException {
        // Bytes are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        StringBuilder result = new StringBuilder();
        // At most 100 lines are kept, each followed by the line separator. For example, output
        // lines "a" and "b" give "a" + sep + "b" + sep. Later lines are read to the end and dropped.
        for (int i = 0; ; i++) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            if (_maxReadLines > i) {
                result.append(line).append(LINE_SEPARATOR);
            }
        }
        return result.toString();
    }

    /**
     * エミュレータを評価する
     * @param receiver コールバックインスタンス{下記のケースでは、必ずfalseの返却処理を行い、エミュレータの評価が行われない状況に備える}
     *                1. コマンドが設定されていない場合
     *                2. エミュレータ判定パターンが設定されていない場合
     *                3. コマンド実行時に例外が発生し、不明な状態になる場合{Exception}
     */
    public void evaluateEmulator(final IEmulatorDetectReceiver receiver) {
        try {
            // The receiver is stored before the checks so the catch block can still report false.
            _receiver = receiver;

            // コマンドが設定されていない場合、処理を終了
            if (_command == null || _command.isEmpty()) {
                _receiver.onReceived(false);
                return;
            }

            // エミュレータ検知パターンが設定されていない場合、処理を終了
            if (_emulatorPatterns == null || _emulatorPatterns.length == 0) {
                _receiver.onReceived(false);
                return;
            }

            // The Handler binds to the calling thread's Looper. On a thread without one this
            // throws, and the catch reports false.
            final Handler handler = new Handler();
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The command runs through sh -c, so pipes and redirections in it are handled
                    // by the shell.
                    IProcessResult processResult = executeSubProcess("sh", "-c", _command);

                    // The pending interrupt is cancelled once the process has returned, so it
                    // cannot hit the thread after the result is known.
                    handler.removeCallbacks(_timeout);

                    final boolean isEmulator = processResult.isResultMatchAnyPattern(_emulatorPatterns);

                    // メインスレッドにコールバックの通知を行う
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _receiver.onReceived(isEmulator);
                        }
                    });
                }
            });

            // This must be assigned before the thread starts, because the worker thread reads
            // _timeout when it removes the callback.
            _timeout = new Runnable() {
                @Override
                public void run() {
                    // 割り込み通知
                    _thread.interrupt();
                }
            };

            // After start, the interrupt is posted to run 2000 ms later on the caller's Looper
            // thread.
            _thread.start();
            // スレッド実行後、一定時間置いて割り込み処理
            handler.postDelayed(_timeout, _maxProcessThreadTime);
        } catch(Exception e) {
            _receiver.onReceived(false);
        }
    }

    /**
     * エミュレータを評価する
     * @return true=エミュレータ, false=非エミュレータ{下記のケースでは、必ずfalseの返却処理を行い、エミュレータの評価が行われない状況に備える}
     *                1. コマンドが設定されていない場合
     *                2. エミュレータ判定パターンが設定されていない場合
     */
    public boolean evaluateEmulator() {
        // コマンドが設定されていない場合、処理を終了
        if (_command == null || _command.isEmpty()) {
            return false;
        }

        // エミュレータ検知パターンが設定されていない場合、処理を終了
        if (_emulatorPatterns == null || _emulatorPatterns.length == 0) {
            return false;
        }

        // Synchronous variant: the caller is blocked until the shell exits, with no timeout.
        IProcessResult processResult = executeSubProcess("sh", "-c", _command);
        return processResult.isResultMatchAnyPattern(_emulatorPatterns);
    }
}
