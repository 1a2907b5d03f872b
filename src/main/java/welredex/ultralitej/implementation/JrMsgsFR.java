/*
 * Fills the shared message tables of JrMsgs with French error texts, one text per numeric SQL
 * code. loadErrMsgs allocates two parallel arrays of equal length and publishes them to
 * JrMsgs._msgs and JrMsgs._codes. It then writes each code and its text at the same index, so
 * codes[i] names the error whose French text is msgs[i]. The method keeps no state of its own, and
 * each call installs freshly allocated arrays in place of whatever JrMsgs held before.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.SQLCode;

/**
 * Has only a static member, so it is used through JrMsgsFR.loadErrMsgs() rather than through
 * instances.
 */
public final class JrMsgsFR implements SQLCode
{
    /**
     * Package-private and static; the only call in the body that could raise the declared
     * JrException is JrException.outOfMemory().
     */
    static void loadErrMsgs() throws JrException
    {
        // Must equal the number of code/message pairs written below. A larger value leaves
        // trailing slots as 0 and null, and a smaller one makes the last writes throw
        // ArrayIndexOutOfBoundsException; here 97 pairs fill indices 0 through 96.
        final int MSG_PLACE_MARE = 97; // Number of messages loaded below.
        // Starts at 0 and ends at 97 after the last pair. It is also added into the array sizes,
        // which with a start of 0 leaves them at exactly MSG_PLACE_MARE.
        int msgIh = 0; // Index to assign the error messages.
        // Declared null outside the try so both arrays stay in scope for the publishing and
        // filling steps after it.
        String[] msgs = null;
        int[] codes = null;

        try
        {
            // Both arrays get the same length so that every index holds exactly one code and one
            // message.
            msgs = new String[msgIh + MSG_PLACE_MARE];
            codes = new int[msgIh + MSG_PLACE_MARE];
        }
        catch( java.lang.OutOfMemoryError ex )
        {
            // An allocation failure is handed to JrException.outOfMemory instead of letting the
            // Error propagate out of the method.
            JrException.outOfMemory();
        }

        // The arrays are published before they are filled. Because JrMsgs holds these same
        // references, each write below lands in its tables directly, with no copy at the end.
        JrMsgs._msgs  = msgs;
        JrMsgs._codes = codes;

        // codes[] must be set before msgs[], which advances the index.
        codes[msgIh] = -1281;
        msgs[msgIh++] = "Une autre connexion pr\u00e9sente la ligne verrouill\u00e9e dans \'%1\'";
        codes[msgIh] = -1280;
        msgs[msgIh++] = "D\u00e9passement inf\u00e9rieur lors de la conversion de \'%1\'";
        codes[msgIh] = -1279;
        msgs[msgIh++] = "L\'op\u00e9ration \'%1\' a \u00e9chou\u00e9 pour la raison suivante : \'%2\'";
        codes[msgIh] = -1278;
        msgs[msgIh++] = "L\'op\u00e9ration n\'est pas autoris\u00e9e";
        codes[msgIh] = -1277;
        msgs[msgIh++] = "Le param\u00e8tre \'%1\' ne peut pas \u00eatre NULL";
        codes[msgIh] = -1276;
        msgs[msgIh++] = "Impossible de modifier une configuration en cours d\'utilisation";
        codes[msgIh] = -1275;
        msgs[msgIh++] = "Domaine \'%1\' incorrect";
        codes[msgIh] = -1274;
        msgs[msgIh++] = "L\'index \'%1\' ne contient aucune colonne";
        codes[msgIh] = -1273;
        msgs[msgIh++] = "La table \'%1\' ne contient aucune colonne";
        codes[msgIh] = -1272;
        msgs[msgIh++] = "La synchronisation est d\u00e9j\u00e0 en cours";
        codes[msgIh] = -1271;
        msgs[msgIh++] = "Le transfert de synchronisation ne s\'est pas termin\u00e9 correctement";
        // Codes skip from -1271 to -1226 here, so the table covers selected codes rather than a
        // continuous range.
        codes[msgIh] = -1226;
        // The \" escapes put literal double quotes around %1 here, where most other texts use
        // single quotes.
        msgs[msgIh++] = "Les colonnes cl\u00e9 \u00e9trang\u00e8re ne correspondent pas \u00e0 la cl\u00e9 primaire ou \u00e0 une contrainte d\'unicit\u00e9 dans \"%1\"";
        codes[msgIh] = -1132;
        msgs[msgIh++] = "Risque de d\u00e9passement de la taille de ligne maximale pour la table \'%1\'";
        codes[msgIh] = -1106;
        msgs[msgIh++] = "Trop de publications sp\u00e9cifi\u00e9es pour l\'op\u00e9ration";
        codes[msgIh] = -1100;
        msgs[msgIh++] = "L\'op\u00e9ration a \u00e9chou\u00e9 car le type de la colonne \'%1\' ne prend pas en charge les flux en continu";
        codes[msgIh] = -1050;
        msgs[msgIh++] = "Impossible de renvoyer le r\u00e9sultat NULL comme type de donn\u00e9es demand\u00e9";
        codes[msgIh] = -1006;
        msgs[msgIh++] = "Impossible de d\u00e9marrer la base de donn\u00e9es sp\u00e9cifi\u00e9e : \'%1\' n\'est pas un fichier de base de donn\u00e9es correct";
        codes[msgIh] = -1005;
        msgs[msgIh++] = "Impossible de d\u00e9marrer la base de donn\u00e9es sp\u00e9cifi\u00e9e : \'%1\' a \u00e9t\u00e9 cr\u00e9\u00e9 dans une autre version du logiciel";
        codes[msgIh] = -974;
        msgs[msgIh++] = "L\'E/S du fichier a \u00e9chou\u00e9 pour \'%1\'";
        codes[msgIh] = -972;
        msgs[msgIh++] = "La taille de page de la base de donn\u00e9es est trop petite : %1";
        codes[msgIh] = -956;
        msgs[msgIh++] = "Les informations relatives \u00e0 la synchronisation sont incompl\u00e8tes ou incorrectes, v\u00e9rifiez \'%1\'";
        codes[msgIh] = -954;
        msgs[msgIh++] = "Impossible de trouver la base de donn\u00e9es \'%1\'";
        codes[msgIh] = -953;
        msgs[msgIh++] = "La mise \u00e0 jour d\'un sch\u00e9ma n\'est actuellement pas autoris\u00e9e";
        codes[msgIh] = -952;
        msgs[msgIh++] = "L\'\u00e9tat du dernier t\u00e9l\u00e9chargement de synchronisation est inconnu";
        codes[msgIh] = -937;
        msgs[msgIh++] = "R\u00e9f\u00e9rence ou op\u00e9ration incorrecte pour la contrainte \'%1\'";
        codes[msgIh] = -908;
        msgs[msgIh++] = "Une op\u00e9ration incorrecte a \u00e9t\u00e9 effectu\u00e9e sur un objet ferm\u00e9";
        codes[msgIh] = -876;
        msgs[msgIh++] = "M\u00e9moire insuffisante sur le client";
        codes[msgIh] = -873;
        // The marker can open a sentence; here %1 is the subject, with no quotes around it.
        msgs[msgIh++] = "%1 a renvoy\u00e9 plusieurs jeux de r\u00e9sultats";
        codes[msgIh] = -863;
        msgs[msgIh++] = "La requ\u00eate group\u00e9e contient plusieurs fonctions d\'agr\u00e9gat DISTINCT";
        codes[msgIh] = -862;
        msgs[msgIh++] = "L\'expression d\'agr\u00e9gat \'%1\' doit figurer soit dans la liste de s\u00e9lection, soit dans une sous-requ\u00eate de clause HAVING";
        codes[msgIh] = -861;
        msgs[msgIh++] = "L\'expression d\'agr\u00e9gat \'%1\' contient plusieurs colonnes dont certaines sont des r\u00e9f\u00e9rences externes";
        codes[msgIh] = -857;
        msgs[msgIh++] = "La synchronisation a \u00e9chou\u00e9 en raison d\'une erreur sur le serveur: %1";
        codes[msgIh] = -839;
        msgs[msgIh++] = "Le transfert a \u00e9chou\u00e9 en raison de conflits avec les lignes existantes.";
        codes[msgIh] = -831;
        msgs[msgIh++] = "La d\u00e9finition pour l\'alias \'%1\' doit appara\u00eetre avant sa premi\u00e8re r\u00e9f\u00e9rence";
        codes[msgIh] = -830;
        msgs[msgIh++] = "L\'alias \'%1\' n\'est pas unique";
        codes[msgIh] = -822;
        msgs[msgIh++] = "La table \'%1\' est d\u00e9j\u00e0 incluse";
        codes[msgIh] = -812;
        msgs[msgIh++] = "La liste de s\u00e9lection pour la table sous-jacente \'%1\' n\'a aucune expression correspondant \u00e0 \'%2\'";
        codes[msgIh] = -794;
        msgs[msgIh++] = "La validation du t\u00e9l\u00e9chargement par le serveur de synchronisation a \u00e9chou\u00e9";
        codes[msgIh] = -755;
        msgs[msgIh++] = "Synchronisation ou mise \u00e0 jour avec des transactions non valid\u00e9es impossible";
        codes[msgIh] = -735;
        msgs[msgIh++] = "Le param\u00e8tre est incorrect";
        codes[msgIh] = -710;
        msgs[msgIh++] = "Comparaison incorrecte";
        codes[msgIh] = -685;
        msgs[msgIh++] = "La limite du gestionnaire de ressources de \'%1\' a \u00e9t\u00e9 d\u00e9pass\u00e9e";
        codes[msgIh] = -678;
        msgs[msgIh++] = "Le nom d\'index \'%1\' est ambigu";
        codes[msgIh] = -664;
        msgs[msgIh++] = "La base de donn\u00e9es est active";
        codes[msgIh] = -650;
        msgs[msgIh++] = "La sp\u00e9cification de type d\'index de \'%1\' est incorrecte";
        codes[msgIh] = -628;
        msgs[msgIh++] = "Une division par z\u00e9ro a \u00e9t\u00e9 effectu\u00e9e";
        codes[msgIh] = -300;
        // Besides the %1 marker, this text carries a literal double hyphen with two spaces on each
        // side, and that spacing is part of the string.
        msgs[msgIh++] = "Une erreur SQL est survenue \u00e0 l\'ex\u00e9cution  --  %1";
        codes[msgIh] = -299;
        msgs[msgIh++] = "L\'instruction a \u00e9t\u00e9 interrompue par l\'utilisateur";
        codes[msgIh] = -281;
        msgs[msgIh++] = "La table \'%1\' contient des publications";
        codes[msgIh] = -280;
        msgs[msgIh++] = "La publication \'%1\' est introuvable";
        codes[msgIh] = -251;
        msgs[msgIh++] = "La cl\u00e9 \u00e9trang\u00e8re \'%1\' de la table \'%2\' est le double d\'une cl\u00e9 \u00e9trang\u00e8re existante";
        codes[msgIh] = -250;
        msgs[msgIh++] = "L\'identificateur \'%1\' est trop long";
        codes[msgIh] = -218;
        msgs[msgIh++] = "L\'authentification a \u00e9chou\u00e9";
        codes[msgIh] = -214;
        msgs[msgIh++] = "Cette table est actuellement utilis\u00e9e";
        codes[msgIh] = -211;
        msgs[msgIh++] = "Cette op\u00e9ration n\'est pas autoris\u00e9e lorsque \'%1\' utilise la base de donn\u00e9es";
        codes[msgIh] = -210;
        // %2 appears before %1 in this text, so the markers are numbered by argument, not by their
        // position in the sentence.
        msgs[msgIh++] = "La ligne dans \'%2\' de l\'utilisateur \'%1\' est verrouill\u00e9e";
        codes[msgIh] = -207;
        msgs[msgIh++] = "Le nombre de valeurs sp\u00e9cifi\u00e9es pour INSERT est erron\u00e9";
        codes[msgIh] = -201;
        // This text writes the apostrophe in l'option without a backslash. Inside a double-quoted
        // Java string, \' and ' give the same character.
        msgs[msgIh++] = "La configuration de l'option \'%1\' est incorrecte";
        codes[msgIh] = -200;
        msgs[msgIh++] = "L\'option \'%1\' est incorrecte -- il n\'existe aucun param\u00e8tre PUBLIC";
        codes[msgIh] = -197;
        msgs[msgIh++] = "Aucune ligne de curseur n\'est actuellement s\u00e9lectionn\u00e9e";
        codes[msgIh] = -196;
        msgs[msgIh++] = "L\'index \'%1\' de la table \'%2\' ne serait pas unique";
        codes[msgIh] = -195;
        msgs[msgIh++] = "La colonne \'%1\' de la table \'%2\' ne peut pas contenir de valeur NULL";
        codes[msgIh] = -193;
        // Two markers appear here: %1 names the table and %2 holds the key value, which the text
        // wraps in parentheses and quotes.
        msgs[msgIh++] = "La cl\u00e9 primaire de la table \'%1\' n\'est pas unique : valeur de la cl\u00e9 primaire (\'%2\')";
        codes[msgIh] = -186;
        msgs[msgIh++] = "Une sous-requ\u00eate ne peut pas renvoyer plusieurs lignes";
        codes[msgIh] = -183;
        msgs[msgIh++] = "L\'index \'%1\' est introuvable";
        codes[msgIh] = -163;
        msgs[msgIh++] = "La colonne %2 de la table sous-jacente \'%1\' n\'a pas de nom";
        codes[msgIh] = -158;
        msgs[msgIh++] = "La valeur %1 se situe hors de l\'intervalle admis pour la cible";
        codes[msgIh] = -157;
        msgs[msgIh++] = "Impossible de convertir %1 en %2";
        codes[msgIh] = -156;
        msgs[msgIh++] = "L\'expression pr\u00e8s de \'%1\' est incorrecte";
        codes[msgIh] = -155;
        msgs[msgIh++] = "La variable d\'h\u00f4te est incorrecte";
        codes[msgIh] = -154;
        msgs[msgIh++] = "Le nombre de param\u00e8tres de la fonction \'%1\' est incorrect";
        codes[msgIh] = -153;
        msgs[msgIh++] = "Les listes de s\u00e9lection dans UNION, INTERSECT ou EXCEPT ne sont pas de la m\u00eame longueur";
        codes[msgIh] = -152;
        msgs[msgIh++] = "Sp\u00e9cification d\'ORDER BY incorrecte";
        codes[msgIh] = -151;
        msgs[msgIh++] = "La sous-requ\u00eate ne permet de choisir qu\'un seul \u00e9l\u00e9ment dans la liste de s\u00e9lection";
        codes[msgIh] = -150;
        msgs[msgIh++] = "L\'utilisation de la fonction d\'agr\u00e9gat est incorrecte";
        codes[msgIh] = -149;
        msgs[msgIh++] = "La fonction ou la r\u00e9f\u00e9rence de colonne \u00e0 \'%1\' doit \u00e9galement figurer dans la clause GROUP BY";
        codes[msgIh] = -148;
        msgs[msgIh++] = "La fonction \'%1\' est inconnue";
        codes[msgIh] = -145;
        msgs[msgIh++] = "La cl\u00e9 \u00e9trang\u00e8re \'%1\' est introuvable";
        codes[msgIh] = -144;
        msgs[msgIh++] = "La colonne \'%1\' a \u00e9t\u00e9 trouv\u00e9e dans plusieurs tables -- un alias est requis";
        codes[msgIh] = -143;
        msgs[msgIh++] = "La colonne \'%1\' est introuvable";
        codes[msgIh] = -141;
        msgs[msgIh++] = "La table \'%1\' est introuvable";
        codes[msgIh] = -134;
        msgs[msgIh++] = "La fonction \'%1\' n\'est pas impl\u00e9ment\u00e9e";
        codes[msgIh] = -131;
        // %2 follows the quoted %1 with only a space between them, so the second argument comes
        // right after the quoted token.
        msgs[msgIh++] = "Il y a une erreur de syntaxe pr\u00e8s de \'%1\' %2";
        codes[msgIh] = -127;
        msgs[msgIh++] = "Impossible de modifier une colonne qui fait partie d\'un index";
        codes[msgIh] = -121;
        msgs[msgIh++] = "Autorisation refus\u00e9e : %1";
        codes[msgIh] = -118;
        msgs[msgIh++] = "La table \'%1\' ne poss\u00e8de pas de cl\u00e9 primaire";
        codes[msgIh] = -113;
        msgs[msgIh++] = "La d\u00e9finition de la colonne \'%1\' de la cl\u00e9 \u00e9trang\u00e8re est diff\u00e9rente de celle de la cl\u00e9 primaire";
        codes[msgIh] = -112;
        msgs[msgIh++] = "La table poss\u00e8de d\u00e9j\u00e0 une cl\u00e9 primaire";
        codes[msgIh] = -110;
        msgs[msgIh++] = "L\'\u00e9l\u00e9ment \'%1\' existe d\u00e9j\u00e0";
        codes[msgIh] = -105;
        msgs[msgIh++] = "Impossible de d\u00e9marrer la base de donn\u00e9es -- %1";
        codes[msgIh] = -103;
        msgs[msgIh++] = "Le mot de passe ou l\'ID utilisateur est incorrect";
        codes[msgIh] = -102;
        msgs[msgIh++] = "La limite de connexion au serveur de base de donn\u00e9es est d\u00e9pass\u00e9e";
        // -97 is the last negative code. From -1281 up to this point the codes rise at each step,
        // and the two positive codes follow, so the whole table is in ascending numeric order.
        codes[msgIh] = -97;
        msgs[msgIh++] = "La taille de page de la base de donn\u00e9es est trop grande : %1";
        codes[msgIh] = -85;
        msgs[msgIh++] = "Erreur de communication";
        codes[msgIh] = -84;
        msgs[msgIh++] = "La base de donn\u00e9es sp\u00e9cifi\u00e9e est incorrecte";
        // Positive codes come after all the negative ones; 111 and 145 are the only two here.
        codes[msgIh] = 111;
        msgs[msgIh++] = "L\'instruction ne peut pas \u00eatre ex\u00e9cut\u00e9e";
        // Last of the 97 pairs: it fills index 96, after which msgIh is 97 and both arrays are
        // full, so any extra pair would need MSG_PLACE_MARE raised by one.
        codes[msgIh] = 145;
        msgs[msgIh++] = "Deux lignes associ\u00e9es \u00e0 la m\u00eame cl\u00e9 primaire ont \u00e9t\u00e9 transf\u00e9r\u00e9es pour la table \'%1\'";
    }
}
