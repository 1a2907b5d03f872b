/*
 * Fills the Japanese error text table: one static method allocates two parallel arrays, one of
 * numeric SQL codes and one of messages, and installs them in JrMsgs. Each entry writes a code
 * into errCodes and its text into errMsgs at the same index, so position k in one array belongs to
 * position k in the other. Codes run in ascending numeric order, from -1281 up to 145. Messages
 * carry numbered placeholders such as %1 and %2.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.SQLCode;

/**
 * Japanese error message strings
 */
public final class JrMsgsJA implements SQLCode {

	/**
	 * Replaces JrMsgs._msgs and JrMsgs._codes with fresh arrays on every call, so whatever table
	 * was installed before is dropped. It fills 97 code/message pairs in a fixed sequence and
	 * returns nothing. Any lookup through JrMsgs reads these Japanese strings afterwards.
	 */
	static void loadErrMsgs() throws JrException {
		String[] errMsgs = null;
		int[] errCodes = null;
		// Shared write cursor for both arrays. It only advances on the message line of each pair,
		// so a code and its text always land on the same index.
		int i = 0;

		try {
			// NOTE: Be sure to increment the size of the array when you add messages!
			errMsgs = new String[97];
			// Both arrays must hold exactly as many slots as there are entries below. There are 97
			// pairs now, which fills indices 0 through 96. Adding a pair without raising both
			// sizes would throw ArrayIndexOutOfBoundsException on the extra write.
			errCodes = new int[97];
		} catch (OutOfMemoryError e) {
			// An allocation failure is not rethrown here. It is handed to JrException.outOfMemory,
			// which the method's throws clause leaves free to raise a JrException.
			JrException.outOfMemory();
		}

		// The arrays are installed in JrMsgs before any slot is filled. The writes below therefore
		// go straight into the objects JrMsgs now holds, with no copy step at the end.
		JrMsgs._msgs = errMsgs;
		JrMsgs._codes = errCodes;
//@begin messages ja 
		errCodes[i] = 									// -1281
			-1281;
		// The post-increment sits on the message assignment, not the code assignment. For the
		// first pair, the code and the message both go to index 0, and only then does i become 1.
		// Moving the ++ onto the code line would shift every message one slot away from its code.
		errMsgs[i++] =
			"他の接続が '%1' のローをロックしています";
		errCodes[i] = 									// -1280
			-1280;
		errMsgs[i++] =
			"'%1' の変換中にアンダーフローが発生しました";
		errCodes[i] = 									// -1279
			-1279;
		errMsgs[i++] =
			"操作 '%1' は次の理由で失敗しました : '%2'";
		errCodes[i] = 									// -1278
			-1278;
		errMsgs[i++] =
			"操作は許可されていません";
		errCodes[i] = 									// -1277
			-1277;
		errMsgs[i++] =
			"パラメータ '%1' に NULL は指定できません";
		errCodes[i] = 									// -1276
			-1276;
		errMsgs[i++] =
			"使用中の設定は変更できません";
		errCodes[i] = 									// -1275
			-1275;
		errMsgs[i++] =
			"無効なドメイン '%1'";
		errCodes[i] = 									// -1274
			-1274;
		errMsgs[i++] =
			"インデックス '%1' にはカラムがありません";
		errCodes[i] = 									// -1273
			-1273;
		errMsgs[i++] =
			"テーブル '%1' にはカラムがありません";
		errCodes[i] = 									// -1272
			-1272;
		errMsgs[i++] =
			"同期はすでに進行中です";
		errCodes[i] = 									// -1271
			-1271;
		errMsgs[i++] =
			"同期ダウンロードは完了しませんでした";
		// The codes are not contiguous. After -1271 the next entry is -1226, so a code that has no
		// pair here simply has no slot in this table.
		errCodes[i] = 									// -1226
			-1226;
		errMsgs[i++] =
			"外部キー・カラムがプライマリ・キーまたは \"%1\" の一意性制約に一致しません";
		errCodes[i] = 									// -1132
			-1132;
		errMsgs[i++] =
			"テーブル '%1' の最大ロー・サイズを超過します。";
		errCodes[i] = 									// -1106
			-1106;
		errMsgs[i++] =
			"オペレーションに指定されているパブリケーションが多すぎます";
		errCodes[i] = 									// -1100
			-1100;
		errMsgs[i++] =
			"操作が失敗しました。カラム '%1' のタイプがストリーミングをサポートしていません";
		errCodes[i] = 									// -1050
			-1050;
		errMsgs[i++] =
			"要求されたデータ型として NULL の結果を返すことができません。";
		errCodes[i] = 									// -1006
			-1006;
		errMsgs[i++] =
			"指定されたデータベースを開始できません。'%1' は有効なデータベース・ファイルではありません。";
		errCodes[i] = 									// -1005
			-1005;
		errMsgs[i++] =
			"指定されたデータベースを開始できません。'%1' は異なるバージョンのソフトウェアで作成されています。";
		errCodes[i] = 									// -974
			-974;
		errMsgs[i++] =
			"'%1' のファイル I/O に失敗しました。";
		errCodes[i] = 									// -972
			-972;
		errMsgs[i++] =
			"データベースのページ・サイズが小さすぎます : %1";
		errCodes[i] = 									// -956
			-956;
		errMsgs[i++] =
			"同期の情報が不完全か無効です。'%1' を確認してください。";
		errCodes[i] = 									// -954
			-954;
		errMsgs[i++] =
			"データベース '%1' が見つかりませんでした。";
		errCodes[i] = 									// -953
			-953;
		errMsgs[i++] =
			"スキーマのアップグレードは現在有効ではありません。";
		errCodes[i] = 									// -952
			-952;
		errMsgs[i++] =
			"最後の同期アップロードのステータスは不明です。";
		errCodes[i] = 									// -937
			-937;
		errMsgs[i++] =
			"制約 '%1' への参照または操作が無効です。";
		errCodes[i] = 									// -908
			-908;
		errMsgs[i++] =
			"閉じられたオブジェクトに対する操作は無効です";
		errCodes[i] = 									// -876
			-876;
		errMsgs[i++] =
			"クライアントでメモリが不足しています。";
		errCodes[i] = 									// -873
			-873;
		errMsgs[i++] =
			"%1 から複数の結果セットが返されました。";
		errCodes[i] = 									// -863
			-863;
		errMsgs[i++] =
			"グループ化されたクエリに、複数の異なる集合関数が含まれています。";
		errCodes[i] = 									// -862
			-862;
		errMsgs[i++] =
			"集約式 '%1' は select リストまたは HAVING 句サブクエリのいずれかに記述されている必要があります。";
		errCodes[i] = 									// -861
			-861;
		errMsgs[i++] =
			"集約式 '%1' に複数のカラムが含まれ、その 1 つ以上が外部参照です。";
		errCodes[i] = 									// -857
			-857;
		errMsgs[i++] =
			"サーバ %1 でエラーが発生したため、同期に失敗しました。";
		errCodes[i] = 									// -839
			-839;
		errMsgs[i++] =
			"既存のローと競合しているため、ダウンロードに失敗しました";
		errCodes[i] = 									// -831
			-831;
		errMsgs[i++] =
			"エイリアス '%1' の定義は、最初の参照前に記述する必要があります。";
		errCodes[i] = 									// -830
			-830;
		errMsgs[i++] =
			"エイリアス '%1' がユニークではありません。";
		errCodes[i] = 									// -822
			-822;
		errMsgs[i++] =
			"テーブル '%1' はすでにインクルードされています。";
		errCodes[i] = 									// -812
			-812;
		errMsgs[i++] =
			"派生テーブル '%1' の select リストに '%2' と一致する式がありません。";
		errCodes[i] = 									// -794
			-794;
		errMsgs[i++] =
			"同期サーバがアップロードのコミットに失敗しました。";
		errCodes[i] = 									// -755
			-755;
		errMsgs[i++] =
			"コミットされていないトランザクションとの同期またはアップグレードはできません。";
		errCodes[i] = 									// -735
			-735;
		errMsgs[i++] =
			"不正なパラメータです。";
		errCodes[i] = 									// -710
			-710;
		errMsgs[i++] =
			"不正な比較です。";
		errCodes[i] = 									// -685
			-685;
		errMsgs[i++] =
			"%1 のリソース・ガバナーが制限を超えています。";
		errCodes[i] = 									// -678
			-678;
		errMsgs[i++] =
			"インデックス名 '%1' があいまいです。";
		errCodes[i] = 									// -664
			-664;
		errMsgs[i++] =
			"データベースはアクティブです。";
		errCodes[i] = 									// -650
			-650;
		errMsgs[i++] =
			"'%1' のインデックスの型の指定は不正です。";
		errCodes[i] = 									// -628
			-628;
		errMsgs[i++] =
			"ゼロで除算しようとしました。";
		errCodes[i] = 									// -300
			-300;
		errMsgs[i++] =
			"実行時 SQL エラーです -- %1";
		errCodes[i] = 									// -299
			-299;
		errMsgs[i++] =
			"文の実行がユーザによって中断させられました。";
		errCodes[i] = 									// -281
			-281;
		errMsgs[i++] =
			"テーブル '%1' はパブリケーションを持っています。";
		errCodes[i] = 									// -280
			-280;
		errMsgs[i++] =
			"パブリケーション '%1' が見つかりません。";
		errCodes[i] = 									// -251
			-251;
		// The placeholders are numbered rather than positional. This text names the table with %2
		// before it names the foreign key with %1, because the arguments are ordered by number,
		// not by where they appear in the sentence.
		errMsgs[i++] =
			"テーブル '%2' の外部キー '%1' は、既存の外部キーと重複しています。";
		errCodes[i] = 									// -250
			-250;
		errMsgs[i++] =
			"識別子 '%1' が長すぎます。";
		errCodes[i] = 									// -218
			-218;
		errMsgs[i++] =
			"認証に失敗しました。";
		errCodes[i] = 									// -214
			-214;
		errMsgs[i++] =
			"テーブルは使用されています。";
		errCodes[i] = 									// -211
			-211;
		errMsgs[i++] =
			"'%1' でデータベースを使用している間は許可されません。";
		errCodes[i] = 									// -210
			-210;
		// This is another message whose word order puts %2 ahead of %1. Any translation may
		// reorder the numbered placeholders freely, but it must keep the same numbers.
		errMsgs[i++] =
			"'%2' のローは、ユーザ '%1' によってロックされています。";
		errCodes[i] = 									// -207
			-207;
		errMsgs[i++] =
			"INSERT 文に指定した値の数が正しくありません。";
		errCodes[i] = 									// -201
			-201;
		errMsgs[i++] =
			"オプション '%1' の設定が無効です。";
		errCodes[i] = 									// -200
			-200;
		errMsgs[i++] =
			"オプション '%1' が無効です -- PUBLIC 設定がありません。";
		errCodes[i] = 									// -197
			-197;
		errMsgs[i++] =
			"カーソルの現在のローがありません。";
		errCodes[i] = 									// -196
			-196;
		errMsgs[i++] =
			"テーブル '%2' のインデックス '%1' はユニークでなければなりません。";
		errCodes[i] = 									// -195
			-195;
		errMsgs[i++] =
			"テーブル '%2' のカラム '%1' を NULL にすることはできません。";
		errCodes[i] = 									// -193
			-193;
		errMsgs[i++] =
			"テーブル '%1' のプライマリ・キーがユニークではありません : プライマリ・キー値 ('%2')";
		errCodes[i] = 									// -186
			-186;
		errMsgs[i++] =
			"サブクエリは複数行を返すことはできません。";
		errCodes[i] = 									// -183
			-183;
		errMsgs[i++] =
			"インデックス '%1' が見つかりません。";
		errCodes[i] = 									// -163
			-163;
		errMsgs[i++] =
			"派生テーブル '%1' にはカラム %2 に対する名前がありません。";
		errCodes[i] = 									// -158
			-158;
		errMsgs[i++] =
			"値 %1 は、対象先にとって大きすぎます。";
		errCodes[i] = 									// -157
			-157;
		errMsgs[i++] =
			"値 %1 をデータ型 %2 に変換できません。";
		errCodes[i] = 									// -156
			-156;
		errMsgs[i++] =
			"'%1' 付近に無効な式があります。";
		errCodes[i] = 									// -155
			-155;
		errMsgs[i++] =
			"無効なホスト変数です。";
		errCodes[i] = 									// -154
			-154;
		errMsgs[i++] =
			"関数 '%1' のパラメータ数が誤りです。";
		errCodes[i] = 									// -153
			-153;
		errMsgs[i++] =
			"UNION、INTERSECT、または EXCEPT の Select リストの長さが一致していません。";
		errCodes[i] = 									// -152
			-152;
		errMsgs[i++] =
			"ORDER BY 句の指定が不正です。";
		errCodes[i] = 									// -151
			-151;
		errMsgs[i++] =
			"select リストの中にカラムが 2 つ以上指定されています。";
		errCodes[i] = 									// -150
			-150;
		errMsgs[i++] =
			"集合関数の使用が無効です。";
		errCodes[i] = 									// -149
			-149;
		errMsgs[i++] =
			"'%1' に対する関数またはカラムの参照も GROUP BY 句に記述する必要があります。";
		errCodes[i] = 									// -148
			-148;
		errMsgs[i++] =
			"関数 '%1' は不明です。";
		errCodes[i] = 									// -145
			-145;
		errMsgs[i++] =
			"外部キー '%1' は見つかりません。";
		errCodes[i] = 									// -144
			-144;
		errMsgs[i++] =
			"カラム '%1' が複数のテーブルで見つかりました。相関名が必要です。";
		errCodes[i] = 									// -143
			-143;
		errMsgs[i++] =
			"カラム '%1' が見つかりません。";
		errCodes[i] = 									// -141
			-141;
		errMsgs[i++] =
			"テーブル '%1' が見つかりません。";
		errCodes[i] = 									// -134
			-134;
		errMsgs[i++] =
			"'%1' の機能は実装されていません。";
		errCodes[i] = 									// -131
			-131;
		// Here %2 stands outside quotes, next to the quoted %1. The quoting and spacing around
		// each placeholder are part of the stored text, so they must be kept as written.
		errMsgs[i++] =
			"'%1' %2 の近くに構文エラーがあります。";
		errCodes[i] = 									// -127
			-127;
		errMsgs[i++] =
			"インデックスのカラムを変更することはできません。";
		errCodes[i] = 									// -121
			-121;
		errMsgs[i++] =
			"パーミッションがありません : %1";
		errCodes[i] = 									// -118
			-118;
		errMsgs[i++] =
			"テーブル '%1' にはプライマリ・キーが定義されていません。";
		errCodes[i] = 									// -113
			-113;
		errMsgs[i++] =
			"外部キーのカラム '%1' にプライマリ・キーと異なる定義があります。";
		errCodes[i] = 									// -112
			-112;
		errMsgs[i++] =
			"テーブルにはすでにプライマリ・キーが定義されています。";
		errCodes[i] = 									// -110
			-110;
		errMsgs[i++] =
			"アイテム '%1' はすでに存在しています。";
		errCodes[i] = 									// -105
			-105;
		errMsgs[i++] =
			"データベースが起動できません -- %1";
		errCodes[i] = 									// -103
			-103;
		errMsgs[i++] =
			"ユーザ ID またはパスワードが無効です。";
		errCodes[i] = 									// -102
			-102;
		errMsgs[i++] =
			"データベース・サーバに接続できる限界数を超えています。";
		errCodes[i] = 									// -97
			-97;
		errMsgs[i++] =
			"データベースのページ・サイズが大きすぎます : %1";
		errCodes[i] = 									// -85
			-85;
		errMsgs[i++] =
			"通信エラーが発生しました。";
		errCodes[i] = 									// -84
			-84;
		errMsgs[i++] =
			"指定されたデータベースは無効です。";
		// The negative codes end at -84. The last two entries carry positive codes, 111 and 145,
		// and they stay at the end of the table to keep the order ascending.
		errCodes[i] = 									// 111
			111;
		errMsgs[i++] =
			"文を実行することができませんでした。";
		// This is the final pair. It writes index 96 in both arrays and leaves i at 97, matching
		// the allocated length exactly. A new entry added after it needs both array sizes raised
		// first.
		errCodes[i] = 									// 145
			145;
		errMsgs[i++] =
			"同じプライマリ・キーを持つ 2 つのローが、テーブル '%1' 用にダウンロードされています";
		//@end
	}

}
