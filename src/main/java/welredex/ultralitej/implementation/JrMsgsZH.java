/*
 * Fills the shared message tables of JrMsgs with Chinese text for error and warning codes.
 * loadErrMsgs allocates two parallel arrays and installs them as JrMsgs._msgs and JrMsgs._codes.
 * It then writes each code and its message at the same index, so the code at position i is
 * described by the message at position i. Codes are written in ascending numeric order, from -1281
 * up to 145. Message text marks its arguments with numbered placeholders such as %1 and %2.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.SQLCode;

/**
 * Holds no state of its own; its only member is the static loader, so the class acts only through
 * the arrays it hands to JrMsgs.
 */
final public class JrMsgsZH implements SQLCode {

    /**
     * Each run replaces whatever tables JrMsgs held before. The only checked failure it raises
     * comes from the branch taken when the arrays cannot be allocated.
     */
    static void loadErrMsgs() throws JrException {
        // Next free slot in both arrays. Each code line reads it and the message line after it
        // advances it, so every pair lands on one index.
        int _idx = 0;

        String[] _msg_ary = null;
        int[] _msg_code_ary = null;

        try {
            // The length 97 must equal the number of pairs written below. Adding an entry without
            // raising both lengths overruns the arrays at the 98th write. A larger length leaves
            // trailing slots holding code 0 and a null message.
            _msg_ary = new String[97];
            _msg_code_ary = new int[97];
        }
        catch ( OutOfMemoryError _e_ ) {
            // The JVM error is caught here and reported through JrException.outOfMemory.
            JrException.outOfMemory();
        }

        // The arrays are published before they are filled, so the shared fields point at the new
        // tables while entries are still being written.
        JrMsgs._msgs = _msg_ary;
        JrMsgs._codes = _msg_code_ary;

        // First pair: _idx is 0, so code -1281 goes to _codes[0] and its message to _msgs[0],
        // after which _idx becomes 1.
        _msg_code_ary[_idx ] = -1281;
        _msg_ary[ _idx++ ] = "另一个连接已锁定 '%1' 中的行";

        _msg_code_ary[_idx ] = -1280;
        _msg_ary[ _idx++ ] = "转换 '%1' 时下溢";

        _msg_code_ary[_idx ] = -1279;
        _msg_ary[ _idx++ ] = "操作 '%1' 失败，因为: '%2'";

        _msg_code_ary[_idx ] = -1278;
        _msg_ary[ _idx++ ] = "不允许操作";

        _msg_code_ary[_idx ] = -1277;
        _msg_ary[ _idx++ ] = "参数 '%1' 不能为空";

        _msg_code_ary[_idx ] = -1276;
        _msg_ary[ _idx++ ] = "正在使用时无法修改配置";

        _msg_code_ary[_idx ] = -1275;
        _msg_ary[ _idx++ ] = "无效的域 '%1'";

        _msg_code_ary[_idx ] = -1274;
        _msg_ary[ _idx++ ] = "索引 '%1' 没有列";

        _msg_code_ary[_idx ] = -1273;
        _msg_ary[ _idx++ ] = "表 '%1' 没有列";

        _msg_code_ary[_idx ] = -1272;
        _msg_ary[ _idx++ ] = "同步已在进行";

        _msg_code_ary[_idx ] = -1271;
        _msg_ary[ _idx++ ] = "同步下载未能完成";

        // Codes need not be consecutive. Here the sequence jumps from -1271 to -1226 but stays
        // ascending, and a new entry placed by its value keeps that order.
        _msg_code_ary[_idx ] = -1226;
        _msg_ary[ _idx++ ] = "外键列与 \"%1\" 中的主键或唯一性约束不匹配";

        _msg_code_ary[_idx ] = -1132;
        _msg_ary[ _idx++ ] = "将超出表 '%1' 的最大行大小";

        _msg_code_ary[_idx ] = -1106;
        _msg_ary[ _idx++ ] = "为操作指定的发布过多";

        _msg_code_ary[_idx ] = -1100;
        _msg_ary[ _idx++ ] = "因为列 '%1' 的类型不支持流操作，所以该操作失败";

        _msg_code_ary[_idx ] = -1050;
        _msg_ary[ _idx++ ] = "无法将 NULL 结果作为所需数据类型返回";

        _msg_code_ary[_idx ] = -1006;
        _msg_ary[ _idx++ ] = "无法启动指定的数据库: '%1' 不是有效的数据库文件";

        _msg_code_ary[_idx ] = -1005;
        _msg_ary[ _idx++ ] = "无法启动指定的数据库: '%1' 由本软件的另一版本创建";

        _msg_code_ary[_idx ] = -974;
        _msg_ary[ _idx++ ] = "'%1' 的文件 I/O 失败";

        _msg_code_ary[_idx ] = -972;
        _msg_ary[ _idx++ ] = "数据库的页面太小: %1";

        _msg_code_ary[_idx ] = -956;
        _msg_ary[ _idx++ ] = "同步信息不完整或无效，请检查 '%1'";

        _msg_code_ary[_idx ] = -954;
        _msg_ary[ _idx++ ] = "未找到数据库 '%1'";

        _msg_code_ary[_idx ] = -953;
        _msg_ary[ _idx++ ] = "当前不允许模式升级";

        _msg_code_ary[_idx ] = -952;
        _msg_ary[ _idx++ ] = "上次同步上载的状态未知";

        _msg_code_ary[_idx ] = -937;
        _msg_ary[ _idx++ ] = "对约束 '%1'的引用或操作无效";

        _msg_code_ary[_idx ] = -908;
        _msg_ary[ _idx++ ] = "在已关闭的对象上的操作无效";

        _msg_code_ary[_idx ] = -876;
        _msg_ary[ _idx++ ] = "客户端内存不足";

        _msg_code_ary[_idx ] = -873;
        _msg_ary[ _idx++ ] = "%1 返回了多个结果集";

        _msg_code_ary[_idx ] = -863;
        _msg_ary[ _idx++ ] = "分组查询包含多个不同的集合函数";

        _msg_code_ary[_idx ] = -862;
        _msg_ary[ _idx++ ] = "集合表达式 '%1' 必须出现在选择列表或 HAVING 子句子查询中";

        _msg_code_ary[_idx ] = -861;
        _msg_ary[ _idx++ ] = "集合表达式 '%1' 包含多个列，其中的一个或多个列是外部引用";

        _msg_code_ary[_idx ] = -857;
        _msg_ary[ _idx++ ] = "由于服务器出错，同步失败: %1";

        _msg_code_ary[_idx ] = -839;
        _msg_ary[ _idx++ ] = "由于与现有行发生冲突，下载失败";

        _msg_code_ary[_idx ] = -831;
        _msg_ary[ _idx++ ] = "别名 '%1' 的定义必须显示在其第一个引用之前";

        _msg_code_ary[_idx ] = -830;
        _msg_ary[ _idx++ ] = "别名 '%1' 不唯一";

        _msg_code_ary[_idx ] = -822;
        _msg_ary[ _idx++ ] = "已包括表 '%1'";

        _msg_code_ary[_idx ] = -812;
        _msg_ary[ _idx++ ] = "派生表 '%1' 的选择列表没有与 '%2' 匹配的表达式";

        _msg_code_ary[_idx ] = -794;
        _msg_ary[ _idx++ ] = "同步服务器无法提交上载";

        _msg_code_ary[_idx ] = -755;
        _msg_ary[ _idx++ ] = "不能同步或升级未提交的事务";

        _msg_code_ary[_idx ] = -735;
        _msg_ary[ _idx++ ] = "无效的参数";

        _msg_code_ary[_idx ] = -710;
        _msg_ary[ _idx++ ] = "无效的比较";

        _msg_code_ary[_idx ] = -685;
        _msg_ary[ _idx++ ] = "超出 '%1' 的资源调控器";

        _msg_code_ary[_idx ] = -678;
        _msg_ary[ _idx++ ] = "索引名 '%1' 不明确";

        _msg_code_ary[_idx ] = -664;
        _msg_ary[ _idx++ ] = "数据库处于活动状态";

        _msg_code_ary[_idx ] = -650;
        _msg_ary[ _idx++ ] = "'%1' 的索引类型说明无效";

        _msg_code_ary[_idx ] = -628;
        _msg_ary[ _idx++ ] = "除以零";

        _msg_code_ary[_idx ] = -300;
        _msg_ary[ _idx++ ] = "运行时 SQL 错误 -- %1";

        _msg_code_ary[_idx ] = -299;
        _msg_ary[ _idx++ ] = "语句被用户中断";

        _msg_code_ary[_idx ] = -281;
        _msg_ary[ _idx++ ] = "表 '%1' 有发布";

        _msg_code_ary[_idx ] = -280;
        _msg_ary[ _idx++ ] = "未找到发布 '%1'";

        _msg_code_ary[_idx ] = -251;
        // Placeholders are numbered by argument, not by where they sit in the sentence. Here %2
        // (the table) appears before %1 (the foreign key) because of Chinese word order.
        _msg_ary[ _idx++ ] = "表 '%2' 的外键 '%1' 与现有外键重复";

        _msg_code_ary[_idx ] = -250;
        _msg_ary[ _idx++ ] = "标识符 '%1' 过长";

        _msg_code_ary[_idx ] = -218;
        _msg_ary[ _idx++ ] = "验证失败";

        _msg_code_ary[_idx ] = -214;
        _msg_ary[ _idx++ ] = "表正在使用";

        _msg_code_ary[_idx ] = -211;
        _msg_ary[ _idx++ ] = "'%1' 正在使用数据库时不允许此操作";

        _msg_code_ary[_idx ] = -210;
        _msg_ary[ _idx++ ] = "用户 '%1' 锁定了 '%2' 中的行";

        _msg_code_ary[_idx ] = -207;
        _msg_ary[ _idx++ ] = "INSERT 的值数目错误";

        _msg_code_ary[_idx ] = -201;
        _msg_ary[ _idx++ ] = "选项 '%1' 的设置无效";

        _msg_code_ary[_idx ] = -200;
        _msg_ary[ _idx++ ] = "无效的选项 '%1' -- 不存在 PUBLIC 设置";

        _msg_code_ary[_idx ] = -197;
        _msg_ary[ _idx++ ] = "没有当前的游标行";

        _msg_code_ary[_idx ] = -196;
        _msg_ary[ _idx++ ] = "表 '%2' 的索引 '%1' 将不唯一";

        _msg_code_ary[_idx ] = -195;
        _msg_ary[ _idx++ ] = "表 '%2' 中的列 '%1' 不能为 NULL";

        _msg_code_ary[_idx ] = -193;
        // One message may use several placeholders, here %1 for the table and %2 for the key
        // value.
        _msg_ary[ _idx++ ] = "表 '%1' 的主键不唯一: 主键值 ('%2')";

        _msg_code_ary[_idx ] = -186;
        _msg_ary[ _idx++ ] = "子查询不能返回多个行";

        _msg_code_ary[_idx ] = -183;
        _msg_ary[ _idx++ ] = "无法找到名为 '%1' 的索引";

        _msg_code_ary[_idx ] = -163;
        _msg_ary[ _idx++ ] = "派生表 '%1' 没有列 %2 的名称";

        _msg_code_ary[_idx ] = -158;
        _msg_ary[ _idx++ ] = "值 %1 超出了目标的范围";

        _msg_code_ary[_idx ] = -157;
        _msg_ary[ _idx++ ] = "无法将 %1 转换为 %2";

        _msg_code_ary[_idx ] = -156;
        _msg_ary[ _idx++ ] = "'%1' 附近的表达式无效";

        _msg_code_ary[_idx ] = -155;
        _msg_ary[ _idx++ ] = "无效的主机变量";

        _msg_code_ary[_idx ] = -154;
        _msg_ary[ _idx++ ] = "函数 '%1' 的参数数目错误";

        _msg_code_ary[_idx ] = -153;
        _msg_ary[ _idx++ ] = "UNION、INTERSECT 或 EXCEPT 中的 SELECT 列表长度不匹配";

        _msg_code_ary[_idx ] = -152;
        _msg_ary[ _idx++ ] = "ORDER BY 说明无效";

        _msg_code_ary[_idx ] = -151;
        _msg_ary[ _idx++ ] = "子查询只允许一个选择列表项";

        _msg_code_ary[_idx ] = -150;
        _msg_ary[ _idx++ ] = "集合函数用法无效";

        _msg_code_ary[_idx ] = -149;
        _msg_ary[ _idx++ ] = "对 '%1' 的函数或列引用还必须出现在 GROUP BY 中";

        _msg_code_ary[_idx ] = -148;
        _msg_ary[ _idx++ ] = "未知函数 '%1'";

        _msg_code_ary[_idx ] = -145;
        _msg_ary[ _idx++ ] = "未找到外键名 '%1'";

        _msg_code_ary[_idx ] = -144;
        _msg_ary[ _idx++ ] = "在多个表中找到列 '%1' -- 需要相关名";

        _msg_code_ary[_idx ] = -143;
        _msg_ary[ _idx++ ] = "未找到列 '%1'";

        _msg_code_ary[_idx ] = -141;
        _msg_ary[ _idx++ ] = "未找到表 '%1'";

        _msg_code_ary[_idx ] = -134;
        _msg_ary[ _idx++ ] = "未实现功能 '%1'";

        _msg_code_ary[_idx ] = -131;
        // The same numbering rule applies here: %2 is the line number and %1 the text near the
        // error, though the line number is written first.
        _msg_ary[ _idx++ ] = "第 %2 行的 '%1' 附近有语法错误";

        _msg_code_ary[_idx ] = -127;
        _msg_ary[ _idx++ ] = "不能变更索引中的列";

        _msg_code_ary[_idx ] = -121;
        _msg_ary[ _idx++ ] = "权限被拒绝: %1";

        _msg_code_ary[_idx ] = -118;
        _msg_ary[ _idx++ ] = "表 '%1' 无主键";

        _msg_code_ary[_idx ] = -113;
        _msg_ary[ _idx++ ] = "外键的列 '%1' 与主键定义不同";

        _msg_code_ary[_idx ] = -112;
        _msg_ary[ _idx++ ] = "表已有主键";

        _msg_code_ary[_idx ] = -110;
        _msg_ary[ _idx++ ] = "项 '%1' 已经存在";

        _msg_code_ary[_idx ] = -105;
        _msg_ary[ _idx++ ] = "无法启动数据库 -- %1";

        _msg_code_ary[_idx ] = -103;
        _msg_ary[ _idx++ ] = "无效的用户 ID 或口令";

        _msg_code_ary[_idx ] = -102;
        _msg_ary[ _idx++ ] = "超出数据库服务器连接限制";

        _msg_code_ary[_idx ] = -97;
        _msg_ary[ _idx++ ] = "数据库的页面太大: %1";

        _msg_code_ary[_idx ] = -85;
        _msg_ary[ _idx++ ] = "通信错误";

        _msg_code_ary[_idx ] = -84;
        _msg_ary[ _idx++ ] = "指定的数据库无效";

        // The last two codes are positive, unlike every earlier one, so they sort after all the
        // negative codes.
        _msg_code_ary[_idx ] = 111;
        _msg_ary[ _idx++ ] = "语句无法执行";

        // The final pair fills index 96, the last slot of both arrays, and _idx ends at 97, equal
        // to the allocated length.
        _msg_code_ary[_idx ] = 145;
        _msg_ary[ _idx++ ] = "为表 '%1' 下载了具有相同主键的两行";

    }
}
