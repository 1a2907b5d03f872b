/*
 * Supplies the French text for the UltraLiteJ command-line utilities, filling the inherited
 * message table when load runs. Entries sit at the same indexes as in the German bundle: errors,
 * titles, usage, option help, database information, then unload and load progress. Null slots keep
 * each group at its fixed start, so one index names the same message in both languages.
 * Apostrophes inside entries that carry a {0} or {1} placeholder are written doubled.
 */
package welredex.ultralitej.support;

/**
 * Final like its German counterpart; its only behaviour is the load override, and all its data
 * lives in the two inherited fields.
 */
final public class UtMsgsBundle_fr extends UtResourceBundle {
    
    /**
     * Assigns a fresh 130-entry array to _msgs and then sets _infoOffset. Nothing is read from the
     * superclass first, so repeated calls give the same result.
     */
    @Override
    protected void load() {
        _msgs = new String[] {
          "Erreur UltraLiteJ [{0}] : mémoire saturée",
          "Erreur UltraLiteJ [{0}] : option incorrecte : {1}",
          "Erreur UltraLiteJ [{0}] : aucune valeur pour l''option : {1}",
          "Erreur UltraLiteJ [{0}] : valeur inattendue pour l''option : {1}",
          "Erreur UltraLiteJ [{0}] : valeur obligatoire pour l''option : {1}",
          "Erreur UltraLiteJ [{0}] : option requise manquante : {1}",
          "Erreur UltraLiteJ [{0}] : fichier de résultat manquant",
          "Erreur UltraLiteJ [{0}] : options en conflit : {1}",
          "Erreur UltraLiteJ [{0}] : valeur incorrecte : {1}",
          "Erreur UltraLiteJ [{0}] : ''{1}'' serait remplacé",
          "Erreur UltraLiteJ [{0}] : le type ''{1}'' n''existe pas",
          "Erreur UltraLiteJ [{0}] : le fichier d''entrée ''{1}'' n''existe pas",
          "Erreur UltraLiteJ [{0}] : fichier d''entrée manquant",
          "SQL Anywhere UltraLiteJ - Utilitaire de chargement de bdd",
          "SQL Anywhere UltraLiteJ - Utilitaire de déchargement de bdd",
          "SQL Anywhere UltraLiteJ - Utilitaire Informations de bdd",
          "Syntaxe : uljload [options] <fich. XML>\n" +
          "\tCréer et charger données dans nouv. bdd ULJ depuis <fich. XML>.",
          "Syntaxe : uljunload [options] <fich. XML>\n" +
          "\tDécharger la bdd UltraLiteJ dans <fich. XML>.",
          "Options :",
          // unused slots
          null, null, null, null, null, null, null, null, null,
          "\t-b <taille blob max.>\n" +
          "\t\tTaille maximale des données blob/char récupérées en XML.",
          "\t-c <fichier> Fichier de base de données.",
          "\t-d\tDonnées uniquement -- ignore le schéma.",
          "\t-e table,...\n" +
          "\t\tExclure les données des tables nommées dans la liste.",
          "\t-f <répertoire>\n" +
          "\t\tRépertoire de stockage des colonnes dépassant <taille blob max.>.",
          "\t-n\tSchéma uniquement -- ignore les données.",
          "\t-p\tMot de passe pour se connecter à la base de données.",
          "\t-q\tMode non détaillé : pas d'affichage des messages.",
          "\t-t table,...\n" +
          "\t\tUniq. les données extraites pour les tables de la liste.",
          "\t-v\tMessages détaillés.",
          "\t-y\tEcraser le fichier s'il existe déjà.",
          "\t-i\tInsérer des lignes pour la synchronisation avec téléchargement.",
          "\t-a\tAjouter dans une base de données existante.",
          "\t-f <répertoire>\n" +
          "\t\tRépertoire de chargement des chemins d'accès aux fich.",
          // unused slots
          null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, null, null, null, null, null, null,
          null, null, null, null,
          "Nom de la base de données : {0}",
          "Fichier disque : ''{0}''",
          "ID de base de données : {0}",
          "Taille de page : {0}",
          "{0} lignes pour le prochain téléchargement",
          "Format de date : {0}",
          "Ordre de date : {0}",
          "Siècle le plus proche : {0}",
          "Précision numérique : {0}",
          "Echelle numérique : {0}",
          "Format d''heure : {0}",
          "Format d''estampille : {0}",
          "Incrémentation d''estampille : {0}",
          "Nombre de tables : {0}",
          "Nombre de colonnes : {0}",
          "Nombre de publications : {0}",
          "Nombre de tables qui seront toujours téléchargées : {0}",
          "Nombre de tables qui ne sont jamais synchronisées : {0}",
          "Nombre de clés primaires : {0}",
          "Nombre de clés étrangères : {0}",
          "Nombre d''index : {0}",
          "Dernier transfert : {0}",
          "Téléchargement réussi : {0}",
          // unused slots
          null, null, null, null, null, null, null, null, null, null,
          null, null, null,
          "Déchargement de la base de données UltraLiteJ.",
          "Déchargement du schéma.",
          "Enregistrement de la table ''{0}''.",
          "{0} tables enregistrées.",
          "Déchargement de données pour la table ''{0}''.",
          "{0} lignes correctement chargées dans la table ''{1}''.",
          "Déchargement terminé.",
          // unused slots
          null, null, null,
          "Chargement de la base de données UltraLiteJ.",
          "Chargement du schéma.",
          "Création de la table ''{0}''.",
          "{0} tables créées.",
          "Chargement de données pour la table ''{0}''.",
          "{0} lignes correctement chargées dans la table ''{1}''.",
          "Chargement terminé.",
          // unused slot
          null
        };
        // informational messages are indexed relative to this offset
        _infoOffset = 12;
    }
}
