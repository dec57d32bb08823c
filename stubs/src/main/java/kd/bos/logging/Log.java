/* Stand-in for the Kingdee Cosmic platform, not the platform's code. */
package kd.bos.logging;

/**
 * 日志：输出到标准错误，{} 依次以参数填充，未用到的异常参数附在末尾。
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        print("INFO", message, args);
    }

    public void error(String message, Object... args) {
        print("ERROR", message, args);
    }

    public void error(Throwable t) {
        print("ERROR", String.valueOf(t));
    }

    private void print(String level, String message, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        int i = 0;
        for (int at; i < args.length && (at = message.indexOf("{}", from)) >= 0; from = at + 2) {
            sb.append(message, from, at).append(args[i++]);
        }
        sb.append(message.substring(from));
        for (; i < args.length; i++) {
            if (args[i] instanceof Throwable) {
                sb.append(' ').append(args[i]);
            }
        }
        System.err.println(sb);
    }
}
