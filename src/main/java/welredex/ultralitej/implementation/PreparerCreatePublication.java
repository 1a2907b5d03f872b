package welredex.ultralitej.implementation;

import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;

class PreparerCreatePublication
    extends PreparerQuery
{
    PreparerCreatePublication(JrConnection conn, Lexer lexer,
        ParseResult p_pub, ParseResult p_user, ParseResult p_art_list)
        throws ULjException
    {
        super(new PrepStmtCreatePublication(conn, lexer, p_pub, p_user,
            p_art_list));
    }

    /**
     * The new article is appended at the end of the existing list; the first element of p_start
     * must be an Article.
     */
    static JrArray prependArticle(ParseResult p_start, ParseResult p_end,
        ParseResult p_art_list) {
        // Overall, this is a rather complicated mix-and-match task that
        // harvests the work of the grammar, thereby completing the publication
        // list.
        // First, we retrieve the list.  This is the list that previously
        // only contained the "last" element but has now been amended by
        // another.
        JrArray article_list = p_art_list.getArray();
        // Then, we get the article that corresponds to the new addition.  This
        // one contains nothing but the start component, and it will now be
        // completed and added.
        Article art = (Article)(p_start.getArray().first());
        art.setEndOfPredicate(p_end);
        // We append the resulting element to the list.
        article_list.append(art);
        return article_list;
    }

    void checkSemantics()
        throws ULjException
    {
        // This check is very late and is best done when we have a catalog
        // available.
        // Process the list of articles through
        JrArray article_list = ((PrepStmtCreatePublication) _prep_stmt)
            .getArticles();
        int i, max;
        // Each article's predicate is checked in list order; the first failure stops the
        // statement.
        for (i = 0, max = article_list.count(); i < max; i++) {
            Article article = (Article) article_list.elementAt(i);
            semanticallyCheckPublicationPredicate(article);
        }
    }

    void optimize()
        throws ULjException
    {
    }

    PreparedStatement generate()
        throws ULjException
    {
        return _prep_stmt;
    }
}
