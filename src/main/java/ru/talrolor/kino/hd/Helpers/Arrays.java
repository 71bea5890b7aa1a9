/*
 * Data holders. CommentArray is a static nested class with a constructor and getters and setters.
 * Every other class is a non-static inner class made only of public fields. Those classes nest
 * into object trees with lists, such as search results, playlists, episode lists and manifest
 * links. Some simple names are declared more than once in different scopes, so which class a field
 * refers to depends on where that field sits.
 */
package ru.talrolor.kino.hd.Helpers;

import java.util.List;

public class Arrays {

    /**
     * Comments and CommentArray are static, so a CommentArray can be built with plain new, as
     * CommentsHelper.GetAsJson does.
     */
    public static class Comments{
        public static class CommentArray {
            public String text;
            public String user;
            public String star;

            /**
             * The arguments come in the order user, text, star, which is not the order the fields
             * are declared in.
             */
            public CommentArray(String user,String text,String star) {
                this.text = text;
                this.user = user;
                this.star = star;
            }

            public String getStar() {
                return star;
            }

            public void setStar(String star) {
                this.star = star;
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public String getUser() {
                return user;
            }

            public void setUser(String user) {
                this.user = user;
            }

        }
    }
    /**
     * This class and every class nested below it are non-static inner classes. Creating one with
     * new needs an instance of the enclosing class, going up to Arrays.
     */
    public class MWSearch {

        public class MWResult {

            /**
             * A list of Re entries, each holding a single iframe_url string.
             */
            public List<Re> res;
        }

        public class Re {

            public String iframe_url;
        }
    }

    /**
     * Two-level playlist tree: RootObject holds Playlist entries, and each Playlist holds
     * Playlist2 entries. Playlist2 has file and comment but no further list.
     */
    public class RootObject {

        public List<Playlist> playlist;
    }

    public class Playlist {

        public String file;
        public String comment;
        public List<Playlist2> playlist;
    }

    public class Playlist2 {

        public String file;
        public String comment;
    }

    public class Zona {

        public class ZonaSerial {
            /**
             * Seasons holds two ints, count and current.
             */
            public Seasons seasons;
        }

        public class Seasons {

            public int count;
            public int current;
        }

        public class Episode {

            public class ZonaEpisode {
                /**
                 * Here Item resolves to Episode.Item, the one with episode and season strings,
                 * because the nearer enclosing scope wins over Zona.Item.
                 */
                public List<Item> items;
            }

            public class Item {

                public String episode;
                public String episode_key;
                public String release_date;
                public String season;
                /**
                 * mobi_link_id is an int here and in Doc, while the episode number and season are
                 * kept as strings.
                 */
                public int mobi_link_id;
                public String title;
            }

        }

        public class ZonaLink {

            /**
             * The path to results is ZonaLink, then Response, then the docs list. numFound and
             * start are ints held next to that list.
             */
            public Response response;
        }

        public class Response {

            public int numFound;
            public int start;
            public List<Doc> docs;
        }

        public class Doc {

            public boolean serial;
            public int mobi_link_id;
            public String name_id;
            public String name_original;
            public String year;
        }

        public class ZonaFiles {

            /**
             * Two URL strings, url and lqUrl, plus a list of image strings.
             */
            public String url;
            public String lqUrl;
            public List<String> images;
        }

        public class ZonaService {

            /**
             * Here Item resolves to Zona.Item, the one with id, name_rus, year and cover, not to
             * Episode.Item.
             */
            public List<Item> items;
        }

        public class Item {

            public int id;
            public String name_id;
            public String name_rus;
            public String year;
            public String cover;
            public boolean serial;
        }

        /**
         * NewArrays declares its own Response and Doc, and inside it those names mean its own
         * versions. This Doc adds an int id and stores year as an int, not a String. The Response
         * here has no start field.
         */
        public class NewArrays {

            public class NewZonaData {

                public Response response;

            }

            public class Response {

                public List<Doc> docs;
                public int numFound;

            }

            public class Doc {

                public boolean serial;
                public int mobi_link_id;
                public int id;
                public String name_id;
                public String name_original;
                public int year;

            }
        }
    }
    public class Moonwalk {

        public class Mainfest {

            /**
             * Mans holds one string per manifest format: dash, f4m, m3u8 and mp4.
             */
            public Mans mans;
        }

        public class Mans {

            public String manifest_dash;
            public String manifest_f4m;
            public String manifest_m3u8;
            public String manifest_mp4;
        }
    }
    public class MoonwalkSearch {

        public class Founded {

            /**
             * founded is a boolean flag kept next to the Result object.
             */
            public boolean founded;
            public Result result;
        }

        public class Result {

            public boolean camrip;
            public String added_at;
            public String kinopoisk_id;
            public String world_art_id;
            public String iframe_url;
            public String title;
            public String title_orig;
            public String translator;
        }
    }

    public class Filmix
    {
        /**
         * FilmixSearch.Message and FilmixPages.Message are separate classes that share a simple
         * name. FilmixResult's list uses the search one.
         */
        public class FilmixSearch {

            public class FilmixResult {

                public String field;
                public String type;

                public List<Message> message;
            }

            public class Message {

                public String link;
                public String id;
                public String title;
                public String original_name;
                public String year;
                public String poster;
                public String last_serie;
                public String categories;
            }
        }
        public class FilmixPages {

            public class FilmixPlayers {
                /**
                 * The chain is FilmixPlayers, then Message, then Translations, then the single pl
                 * string.
                 */
                public Message message;
            }

            public class Message {

                public Translations translations;
            }

            public class Translations {

                public String pl;
            }
        }
    }

}
