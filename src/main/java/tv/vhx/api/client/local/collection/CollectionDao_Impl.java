/*
 * Stores Collection objects in the SQLite table "collections" and reads them back. Nested
 * Thumbnail, CollectionLinks and AdditionalImages objects are flattened into prefixed columns on
 * write and rebuilt on read. Writes go through one shared insert adapter and two reusable delete
 * statements, each wrapped in a transaction on the calling thread. The single read returns an
 * RxJava Single that queries only when subscribed. The same converter instances serve both the
 * bind path and the cursor path, so a value encoded on write decodes the same way on read. The
 * INSERT column list, the bind indexes and the cursor column names must change together.
 */
package tv.vhx.api.client.local.collection;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.Date;
import java.util.concurrent.Callable;

import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.collection.Collection;
import tv.vhx.api.models.collection.CollectionLinks;
import tv.vhx.api.models.collection.CollectionType;
import tv.vhx.api.models.collection.ThumbnailType;

/**
 * Implements CollectionDao against one RoomDatabase. Each statement here is built against the
 * database passed to the constructor, and each write opens and closes its own transaction.
 */
public final class CollectionDao_Impl implements CollectionDao {
  /**
   * Database handle used for transactions and queries. It is also the owner that every shared
   * statement and the insert adapter are created against.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and its bind logic. Both save overloads reuse it, so a
   * change to the column list here changes every save.
   */
  private final EntityInsertionAdapter<Collection> __insertionAdapterOfCollection;

  /**
   * Turns createdAt and updatedAt Date values into Long for storage, and back into Date on read.
   */
  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  /**
   * Converts the type column between CollectionType and text. The instance below does the same for
   * thumbnailType with ThumbnailType.
   */
  private final CollectionType.Converter __converter = new CollectionType.Converter();

  private final ThumbnailType.Converter __converter_1 = new ThumbnailType.Converter();

  /**
   * Turns each Link of CollectionLinks into a string for the self, items and collectionPage
   * columns, and back with toLink on read.
   */
  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  /**
   * Reusable single-id delete statement. It is acquired and released around each delete call, so
   * it is never held between calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Reusable statement that empties the whole table, acquired and released inside deleteAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Creates the insert adapter and the two shared statements, and stores the database. No SQL runs
   * here; each statement's text comes from its createQuery when the statement is used.
   */
  public CollectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCollection = new EntityInsertionAdapter<Collection>(__db) {
      @Override
      public String createQuery() {
        // Lists 47 columns and 47 placeholders. Placeholder n takes bind index n in bind below, so
        // the order here is the binding contract. OR REPLACE means a row that clashes with an
        // existing row on a unique or primary key deletes the old row and inserts this one,
        // instead of failing.
        return "INSERT OR REPLACE INTO `collections` (`id`,`name`,`description`,`createdAt`,`updatedAt`,`slug`,`hasFreeVideos`,`type`,`itemsCount`,`filesCount`,`videosCount`,`seasonsCount`,`isFeatured`,`thumbnailType`,`thumbnailsmall`,`thumbnailmedium`,`thumbnaillarge`,`thumbnailsource`,`thumbnailblurred`,`bannersmall`,`bannermedium`,`bannerlarge`,`bannersource`,`bannerblurred`,`self`,`items`,`collectionPage`,`additional_aspect_ratio_1_1_small`,`additional_aspect_ratio_1_1_medium`,`additional_aspect_ratio_1_1_large`,`additional_aspect_ratio_1_1_source`,`additional_aspect_ratio_1_1_blurred`,`additional_aspect_ratio_2_3_small`,`additional_aspect_ratio_2_3_medium`,`additional_aspect_ratio_2_3_large`,`additional_aspect_ratio_2_3_source`,`additional_aspect_ratio_2_3_blurred`,`additional_aspect_ratio_16_6_small`,`additional_aspect_ratio_16_6_medium`,`additional_aspect_ratio_16_6_large`,`additional_aspect_ratio_16_6_source`,`additional_aspect_ratio_16_6_blurred`,`additional_aspect_ratio_16_14_small`,`additional_aspect_ratio_16_14_medium`,`additional_aspect_ratio_16_14_large`,`additional_aspect_ratio_16_14_source`,`additional_aspect_ratio_16_14_blurred`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Collection value) {
        // The id is a primitive long, so it is always bound as a number and never as NULL.
        stmt.bindLong(1, value.getId());
        // Nullable strings are checked first because SupportSQLiteStatement.bindString does not
        // accept null. Null fields become SQL NULL instead.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        final Long _tmp;
        // The converter may return null, for example when the Date is null. The null check stores
        // that as SQL NULL instead of unboxing a null Long.
        _tmp = __dateTypeConverter.toLong(value.getCreatedAt());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __dateTypeConverter.toLong(value.getUpdatedAt());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        if (value.getSlug() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSlug());
        }
        // Booleans are stored as 1 or 0. The read side treats any nonzero value as true.
        stmt.bindLong(7, value.getHasFreeVideos() ? 1L : 0L);
        final String _tmp_2;
        // The enum is stored as the converter's text form. A null result from the converter
        // becomes NULL in column 8.
        _tmp_2 = __converter.toString(value.getType());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        // The four counts are primitive ints, widened to long and bound directly. They are never
        // NULL.
        stmt.bindLong(9, value.getItemsCount());
        stmt.bindLong(10, value.getFilesCount());
        stmt.bindLong(11, value.getVideosCount());
        stmt.bindLong(12, value.getSeasonsCount());
        stmt.bindLong(13, value.isFeatured() ? 1L : 0L);
        final String _tmp_3;
        // thumbnailType goes through the second enum converter into column 14, with the same null
        // handling as type.
        _tmp_3 = __converter_1.toString(value.getThumbnailType());
        if (_tmp_3 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_3);
        }
        // The thumbnail fills indexes 15 to 19 in the order small, medium, large, source, blurred.
        // On read, five NULLs turn back into a null Thumbnail, so a Thumbnail whose five fields
        // are all null does not survive a round trip as an object.
        final Thumbnail _tmpThumbnail = value.getThumbnail();
        if (_tmpThumbnail != null) {
          if (_tmpThumbnail.getSmall() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpThumbnail.getSmall());
          }
          if (_tmpThumbnail.getMedium() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpThumbnail.getMedium());
          }
          if (_tmpThumbnail.getLarge() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpThumbnail.getLarge());
          }
          if (_tmpThumbnail.getSource() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpThumbnail.getSource());
          }
          if (_tmpThumbnail.getBlurred() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpThumbnail.getBlurred());
          }
        } else {
          // With no thumbnail, all five of its columns are set to NULL so no earlier binding
          // remains in them.
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
        }
        // The banner uses the same five-field layout as the thumbnail, at indexes 20 to 24.
        final Thumbnail _tmpBanner = value.getBanner();
        if (_tmpBanner != null) {
          if (_tmpBanner.getSmall() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpBanner.getSmall());
          }
          if (_tmpBanner.getMedium() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpBanner.getMedium());
          }
          if (_tmpBanner.getLarge() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmpBanner.getLarge());
          }
          if (_tmpBanner.getSource() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindString(23, _tmpBanner.getSource());
          }
          if (_tmpBanner.getBlurred() == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmpBanner.getBlurred());
          }
        } else {
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
        }
        // The three links are stored as converter strings at indexes 25 to 27. If the converter
        // returns null for a link, that column becomes NULL.
        final CollectionLinks _tmpLinks = value.getLinks();
        if (_tmpLinks != null) {
          final String _tmpSelf;
          _tmpSelf = __linkTypeConverter.toString(_tmpLinks.getSelf());
          if (_tmpSelf == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmpSelf);
          }
          final String _tmpItems;
          _tmpItems = __linkTypeConverter.toString(_tmpLinks.getItems());
          if (_tmpItems == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindString(26, _tmpItems);
          }
          final String _tmpCollectionPage;
          _tmpCollectionPage = __linkTypeConverter.toString(_tmpLinks.getCollectionPage());
          if (_tmpCollectionPage == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindString(27, _tmpCollectionPage);
          }
        } else {
          // With no links object, all three link columns are NULL. On read, that state gives back
          // a null CollectionLinks.
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
        }
        // The four aspect-ratio thumbnails take 20 columns, in groups of five starting at 28: 1by1
        // at 28 to 32, 2by3 at 33 to 37, 16by6 at 38 to 42, 16by14 at 43 to 47. The index is 28
        // plus 5 times the group plus the field position, so 2by3 large is 28 + 5*1 + 2 = 35.
        final AdditionalImages _tmpAdditionalImages = value.getAdditionalImages();
        if (_tmpAdditionalImages != null) {
          final Thumbnail _tmpAspectRatio1by1 = _tmpAdditionalImages.getAspectRatio1by1();
          if (_tmpAspectRatio1by1 != null) {
            if (_tmpAspectRatio1by1.getSmall() == null) {
              stmt.bindNull(28);
            } else {
              stmt.bindString(28, _tmpAspectRatio1by1.getSmall());
            }
            if (_tmpAspectRatio1by1.getMedium() == null) {
              stmt.bindNull(29);
            } else {
              stmt.bindString(29, _tmpAspectRatio1by1.getMedium());
            }
            if (_tmpAspectRatio1by1.getLarge() == null) {
              stmt.bindNull(30);
            } else {
              stmt.bindString(30, _tmpAspectRatio1by1.getLarge());
            }
            if (_tmpAspectRatio1by1.getSource() == null) {
              stmt.bindNull(31);
            } else {
              stmt.bindString(31, _tmpAspectRatio1by1.getSource());
            }
            if (_tmpAspectRatio1by1.getBlurred() == null) {
              stmt.bindNull(32);
            } else {
              stmt.bindString(32, _tmpAspectRatio1by1.getBlurred());
            }
          } else {
            // A missing 1by1 thumbnail clears only its own five columns. The other groups are
            // still bound from their own objects.
            stmt.bindNull(28);
            stmt.bindNull(29);
            stmt.bindNull(30);
            stmt.bindNull(31);
            stmt.bindNull(32);
          }
          final Thumbnail _tmpAspectRatio2by3 = _tmpAdditionalImages.getAspectRatio2by3();
          if (_tmpAspectRatio2by3 != null) {
            if (_tmpAspectRatio2by3.getSmall() == null) {
              stmt.bindNull(33);
            } else {
              stmt.bindString(33, _tmpAspectRatio2by3.getSmall());
            }
            if (_tmpAspectRatio2by3.getMedium() == null) {
              stmt.bindNull(34);
            } else {
              stmt.bindString(34, _tmpAspectRatio2by3.getMedium());
            }
            if (_tmpAspectRatio2by3.getLarge() == null) {
              stmt.bindNull(35);
            } else {
              stmt.bindString(35, _tmpAspectRatio2by3.getLarge());
            }
            if (_tmpAspectRatio2by3.getSource() == null) {
              stmt.bindNull(36);
            } else {
              stmt.bindString(36, _tmpAspectRatio2by3.getSource());
            }
            if (_tmpAspectRatio2by3.getBlurred() == null) {
              stmt.bindNull(37);
            } else {
              stmt.bindString(37, _tmpAspectRatio2by3.getBlurred());
            }
          } else {
            // A missing 2by3 thumbnail sets indexes 33 to 37 to NULL.
            stmt.bindNull(33);
            stmt.bindNull(34);
            stmt.bindNull(35);
            stmt.bindNull(36);
            stmt.bindNull(37);
          }
          final Thumbnail _tmpAspectRatio16by6 = _tmpAdditionalImages.getAspectRatio16by6();
          if (_tmpAspectRatio16by6 != null) {
            if (_tmpAspectRatio16by6.getSmall() == null) {
              stmt.bindNull(38);
            } else {
              stmt.bindString(38, _tmpAspectRatio16by6.getSmall());
            }
            if (_tmpAspectRatio16by6.getMedium() == null) {
              stmt.bindNull(39);
            } else {
              stmt.bindString(39, _tmpAspectRatio16by6.getMedium());
            }
            if (_tmpAspectRatio16by6.getLarge() == null) {
              stmt.bindNull(40);
            } else {
              stmt.bindString(40, _tmpAspectRatio16by6.getLarge());
            }
            if (_tmpAspectRatio16by6.getSource() == null) {
              stmt.bindNull(41);
            } else {
              stmt.bindString(41, _tmpAspectRatio16by6.getSource());
            }
            if (_tmpAspectRatio16by6.getBlurred() == null) {
              stmt.bindNull(42);
            } else {
              stmt.bindString(42, _tmpAspectRatio16by6.getBlurred());
            }
          } else {
            // A missing 16by6 thumbnail sets indexes 38 to 42 to NULL.
            stmt.bindNull(38);
            stmt.bindNull(39);
            stmt.bindNull(40);
            stmt.bindNull(41);
            stmt.bindNull(42);
          }
          final Thumbnail _tmpAspectRatio16by14 = _tmpAdditionalImages.getAspectRatio16by14();
          if (_tmpAspectRatio16by14 != null) {
            if (_tmpAspectRatio16by14.getSmall() == null) {
              stmt.bindNull(43);
            } else {
              stmt.bindString(43, _tmpAspectRatio16by14.getSmall());
            }
            if (_tmpAspectRatio16by14.getMedium() == null) {
              stmt.bindNull(44);
            } else {
              stmt.bindString(44, _tmpAspectRatio16by14.getMedium());
            }
            if (_tmpAspectRatio16by14.getLarge() == null) {
              stmt.bindNull(45);
            } else {
              stmt.bindString(45, _tmpAspectRatio16by14.getLarge());
            }
            if (_tmpAspectRatio16by14.getSource() == null) {
              stmt.bindNull(46);
            } else {
              stmt.bindString(46, _tmpAspectRatio16by14.getSource());
            }
            if (_tmpAspectRatio16by14.getBlurred() == null) {
              stmt.bindNull(47);
            } else {
              stmt.bindString(47, _tmpAspectRatio16by14.getBlurred());
            }
          } else {
            // A missing 16by14 thumbnail sets indexes 43 to 47 to NULL.
            stmt.bindNull(43);
            stmt.bindNull(44);
            stmt.bindNull(45);
            stmt.bindNull(46);
            stmt.bindNull(47);
          }
        } else {
          // With no AdditionalImages at all, every one of the 20 aspect-ratio columns is set to
          // NULL. This matches the read side, which needs all 20 to be NULL before it returns a
          // null AdditionalImages.
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
          stmt.bindNull(47);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes rows whose id equals the single bound argument. A missing id simply affects zero
        // rows.
        final String _query = "DELETE FROM collections WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it clears every row in the table.
        final String _query = "DELETE FROM collections";
        return _query;
      }
    };
  }

  @Override
  public void save(final Collection item) {
    // Fails fast when called from inside a suspending transaction, then runs the insert inside a
    // transaction. setTransactionSuccessful must come before endTransaction or the insert is
    // rolled back. If insert throws, the finally block ends the transaction without marking it
    // successful, so nothing is committed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCollection.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(final Collection... item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCollection.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release happens after endTransaction and inside finally, so the shared statement is
      // returned even when the delete throws. If it were skipped, the statement would stay held
      // and later calls could not reuse it.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<Collection> get(long id) {
    final String _sql = "SELECT * FROM collections WHERE id = ?";
    // Takes a pooled query object sized for one argument. It is given back to the pool in finalize
    // below, not after the first run, so later subscriptions can still use it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return RxRoom.createSingle(new Callable<Collection>() {
      @Override
      public Collection call() throws Exception {
        // Runs the prepared SELECT and returns a cursor. The cursor is closed in the finally block
        // whether mapping succeeds or throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column position is found by name rather than assumed from SELECT order, because
          // SELECT * follows the table's own column order. getColumnIndexOrThrow throws if a
          // column the mapping needs is absent, which stops reading instead of returning misplaced
          // data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfHasFreeVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFreeVideos");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfItemsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsCount");
          final int _cursorIndexOfFilesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filesCount");
          final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
          final int _cursorIndexOfSeasonsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonsCount");
          final int _cursorIndexOfIsFeatured = CursorUtil.getColumnIndexOrThrow(_cursor, "isFeatured");
          final int _cursorIndexOfThumbnailType = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailType");
          final int _cursorIndexOfThumbnailSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailsmall");
          final int _cursorIndexOfThumbnailMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailmedium");
          final int _cursorIndexOfThumbnailLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnaillarge");
          final int _cursorIndexOfThumbnailSource = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailsource");
          final int _cursorIndexOfThumbnailBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailblurred");
          final int _cursorIndexOfBannerSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "bannersmall");
          final int _cursorIndexOfBannerMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "bannermedium");
          final int _cursorIndexOfBannerLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerlarge");
          final int _cursorIndexOfBannerSource = CursorUtil.getColumnIndexOrThrow(_cursor, "bannersource");
          final int _cursorIndexOfBannerBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerblurred");
          final int _cursorIndexOfLinksSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
          final int _cursorIndexOfLinksItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
          final int _cursorIndexOfLinksCollectionPage = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionPage");
          final int _cursorIndexOfAspectRatio1by1Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
          final int _cursorIndexOfAspectRatio1by1Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
          final int _cursorIndexOfAspectRatio1by1Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
          final int _cursorIndexOfAspectRatio1by1Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
          final int _cursorIndexOfAspectRatio1by1Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
          final int _cursorIndexOfAspectRatio2by3Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
          final int _cursorIndexOfAspectRatio2by3Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
          final int _cursorIndexOfAspectRatio2by3Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
          final int _cursorIndexOfAspectRatio2by3Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
          final int _cursorIndexOfAspectRatio2by3Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
          final int _cursorIndexOfAspectRatio16by6Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
          final int _cursorIndexOfAspectRatio16by6Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
          final int _cursorIndexOfAspectRatio16by6Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
          final int _cursorIndexOfAspectRatio16by6Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
          final int _cursorIndexOfAspectRatio16by6Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
          final int _cursorIndexOfAspectRatio16by14Small = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
          final int _cursorIndexOfAspectRatio16by14Medium = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
          final int _cursorIndexOfAspectRatio16by14Large = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
          final int _cursorIndexOfAspectRatio16by14Source = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
          final int _cursorIndexOfAspectRatio16by14Blurred = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
          final Collection _result;
          // Only the first row is read. Any further rows matching the id are ignored, and an empty
          // cursor leads to the exception below.
          if(_cursor.moveToFirst()) {
            final Thumbnail _tmpThumbnail;
            // A Thumbnail is created when at least one of its five columns holds a value. For
            // example, only thumbnailmedium set gives Thumbnail(null, medium, null, null, null),
            // while all five NULL gives null.
            if (!(_cursor.isNull(_cursorIndexOfThumbnailSmall) && _cursor.isNull(_cursorIndexOfThumbnailMedium) && _cursor.isNull(_cursorIndexOfThumbnailLarge) && _cursor.isNull(_cursorIndexOfThumbnailSource) && _cursor.isNull(_cursorIndexOfThumbnailBlurred))) {
              final String _tmpSmall;
              _tmpSmall = _cursor.getString(_cursorIndexOfThumbnailSmall);
              final String _tmpMedium;
              _tmpMedium = _cursor.getString(_cursorIndexOfThumbnailMedium);
              final String _tmpLarge;
              _tmpLarge = _cursor.getString(_cursorIndexOfThumbnailLarge);
              final String _tmpSource;
              _tmpSource = _cursor.getString(_cursorIndexOfThumbnailSource);
              final String _tmpBlurred;
              _tmpBlurred = _cursor.getString(_cursorIndexOfThumbnailBlurred);
              _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
            } else {
              _tmpThumbnail = null;
            }
            final Thumbnail _tmpBanner;
            // The banner uses the same rule over bannersmall to bannerblurred. Five NULL columns
            // give a null banner.
            if (!(_cursor.isNull(_cursorIndexOfBannerSmall) && _cursor.isNull(_cursorIndexOfBannerMedium) && _cursor.isNull(_cursorIndexOfBannerLarge) && _cursor.isNull(_cursorIndexOfBannerSource) && _cursor.isNull(_cursorIndexOfBannerBlurred))) {
              final String _tmpSmall_1;
              _tmpSmall_1 = _cursor.getString(_cursorIndexOfBannerSmall);
              final String _tmpMedium_1;
              _tmpMedium_1 = _cursor.getString(_cursorIndexOfBannerMedium);
              final String _tmpLarge_1;
              _tmpLarge_1 = _cursor.getString(_cursorIndexOfBannerLarge);
              final String _tmpSource_1;
              _tmpSource_1 = _cursor.getString(_cursorIndexOfBannerSource);
              final String _tmpBlurred_1;
              _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBannerBlurred);
              _tmpBanner = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
            } else {
              _tmpBanner = null;
            }
            final CollectionLinks _tmpLinks;
            // CollectionLinks is created when any of the three link columns is non-NULL. Each
            // stored string is passed back through toLink, so a NULL column reaches the converter
            // as null.
            if (!(_cursor.isNull(_cursorIndexOfLinksSelf) && _cursor.isNull(_cursorIndexOfLinksItems) && _cursor.isNull(_cursorIndexOfLinksCollectionPage))) {
              final Link _tmpSelf_1;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfLinksSelf);
              _tmpSelf_1 = __linkTypeConverter.toLink(_tmp);
              final Link _tmpItems_1;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfLinksItems);
              _tmpItems_1 = __linkTypeConverter.toLink(_tmp_1);
              final Link _tmpCollectionPage_1;
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfLinksCollectionPage);
              _tmpCollectionPage_1 = __linkTypeConverter.toLink(_tmp_2);
              _tmpLinks = new CollectionLinks(_tmpSelf_1,_tmpItems_1,_tmpCollectionPage_1);
            } else {
              _tmpLinks = null;
            }
            final AdditionalImages _tmpAdditionalImages;
            // AdditionalImages is null only when all 20 aspect-ratio columns are NULL. For
            // example, if only additional_aspect_ratio_16_6_source is set, the result is
            // AdditionalImages(null, null, a 16by6 Thumbnail with only source set, null).
            if (!(_cursor.isNull(_cursorIndexOfAspectRatio1by1Small) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Medium) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Large) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Source) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Blurred) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Small) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Medium) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Large) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Source) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Blurred) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Blurred) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Blurred))) {
              final Thumbnail _tmpAspectRatio1by1;
              // Within AdditionalImages, each group of five is rebuilt on its own. A group whose
              // five columns are all NULL becomes a null entry, while the others are still built.
              if (!(_cursor.isNull(_cursorIndexOfAspectRatio1by1Small) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Medium) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Large) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Source) && _cursor.isNull(_cursorIndexOfAspectRatio1by1Blurred))) {
                final String _tmpSmall_2;
                _tmpSmall_2 = _cursor.getString(_cursorIndexOfAspectRatio1by1Small);
                final String _tmpMedium_2;
                _tmpMedium_2 = _cursor.getString(_cursorIndexOfAspectRatio1by1Medium);
                final String _tmpLarge_2;
                _tmpLarge_2 = _cursor.getString(_cursorIndexOfAspectRatio1by1Large);
                final String _tmpSource_2;
                _tmpSource_2 = _cursor.getString(_cursorIndexOfAspectRatio1by1Source);
                final String _tmpBlurred_2;
                _tmpBlurred_2 = _cursor.getString(_cursorIndexOfAspectRatio1by1Blurred);
                _tmpAspectRatio1by1 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
              } else {
                _tmpAspectRatio1by1 = null;
              }
              final Thumbnail _tmpAspectRatio2by3;
              if (!(_cursor.isNull(_cursorIndexOfAspectRatio2by3Small) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Medium) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Large) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Source) && _cursor.isNull(_cursorIndexOfAspectRatio2by3Blurred))) {
                final String _tmpSmall_3;
                _tmpSmall_3 = _cursor.getString(_cursorIndexOfAspectRatio2by3Small);
                final String _tmpMedium_3;
                _tmpMedium_3 = _cursor.getString(_cursorIndexOfAspectRatio2by3Medium);
                final String _tmpLarge_3;
                _tmpLarge_3 = _cursor.getString(_cursorIndexOfAspectRatio2by3Large);
                final String _tmpSource_3;
                _tmpSource_3 = _cursor.getString(_cursorIndexOfAspectRatio2by3Source);
                final String _tmpBlurred_3;
                _tmpBlurred_3 = _cursor.getString(_cursorIndexOfAspectRatio2by3Blurred);
                _tmpAspectRatio2by3 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
              } else {
                _tmpAspectRatio2by3 = null;
              }
              final Thumbnail _tmpAspectRatio16by6;
              if (!(_cursor.isNull(_cursorIndexOfAspectRatio16by6Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by6Blurred))) {
                final String _tmpSmall_4;
                _tmpSmall_4 = _cursor.getString(_cursorIndexOfAspectRatio16by6Small);
                final String _tmpMedium_4;
                _tmpMedium_4 = _cursor.getString(_cursorIndexOfAspectRatio16by6Medium);
                final String _tmpLarge_4;
                _tmpLarge_4 = _cursor.getString(_cursorIndexOfAspectRatio16by6Large);
                final String _tmpSource_4;
                _tmpSource_4 = _cursor.getString(_cursorIndexOfAspectRatio16by6Source);
                final String _tmpBlurred_4;
                _tmpBlurred_4 = _cursor.getString(_cursorIndexOfAspectRatio16by6Blurred);
                _tmpAspectRatio16by6 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
              } else {
                _tmpAspectRatio16by6 = null;
              }
              final Thumbnail _tmpAspectRatio16by14;
              if (!(_cursor.isNull(_cursorIndexOfAspectRatio16by14Small) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Medium) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Large) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Source) && _cursor.isNull(_cursorIndexOfAspectRatio16by14Blurred))) {
                final String _tmpSmall_5;
                _tmpSmall_5 = _cursor.getString(_cursorIndexOfAspectRatio16by14Small);
                final String _tmpMedium_5;
                _tmpMedium_5 = _cursor.getString(_cursorIndexOfAspectRatio16by14Medium);
                final String _tmpLarge_5;
                _tmpLarge_5 = _cursor.getString(_cursorIndexOfAspectRatio16by14Large);
                final String _tmpSource_5;
                _tmpSource_5 = _cursor.getString(_cursorIndexOfAspectRatio16by14Source);
                final String _tmpBlurred_5;
                _tmpBlurred_5 = _cursor.getString(_cursorIndexOfAspectRatio16by14Blurred);
                _tmpAspectRatio16by14 = new Thumbnail(_tmpSmall_5,_tmpMedium_5,_tmpLarge_5,_tmpSource_5,_tmpBlurred_5);
              } else {
                _tmpAspectRatio16by14 = null;
              }
              // The constructor order is 1by1, 2by3, 16by6, 16by14. This mirrors the write order
              // at indexes 28 to 47.
              _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1by1,_tmpAspectRatio2by3,_tmpAspectRatio16by6,_tmpAspectRatio16by14);
            } else {
              _tmpAdditionalImages = null;
            }
            // The entity is built with the no-argument constructor and filled through setters. The
            // nested objects assembled above are attached at the end.
            _result = new Collection();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _result.setDescription(_tmpDescription);
            final Long _tmp_3;
            // The NULL check comes first because Cursor.getLong has no way to signal NULL. This
            // keeps a stored NULL date as a null Long, which toDate then receives instead of a
            // number.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = __dateTypeConverter.toDate(_tmp_3);
            _result.setCreatedAt(_tmpCreatedAt);
            final Long _tmp_4;
            // updatedAt follows the same NULL-first path as createdAt before the Date conversion.
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp_4);
            _result.setUpdatedAt(_tmpUpdatedAt);
            final String _tmpSlug;
            _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
            _result.setSlug(_tmpSlug);
            final boolean _tmpHasFreeVideos;
            final int _tmp_5;
            // Stored as an integer, so any nonzero value reads as true. For example, 1 gives true
            // and 0 gives false.
            _tmp_5 = _cursor.getInt(_cursorIndexOfHasFreeVideos);
            _tmpHasFreeVideos = _tmp_5 != 0;
            _result.setHasFreeVideos(_tmpHasFreeVideos);
            final CollectionType _tmpType;
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfType);
            // The stored text is decoded by the same converter that encoded it in bind. Renaming
            // an enum constant or changing the converter therefore affects rows already on disk.
            _tmpType = __converter.fromString(_tmp_6);
            _result.setType(_tmpType);
            final int _tmpItemsCount;
            // The counts are read as int. They were bound from int fields, so they fit unless the
            // row was written by other means.
            _tmpItemsCount = _cursor.getInt(_cursorIndexOfItemsCount);
            _result.setItemsCount(_tmpItemsCount);
            final int _tmpFilesCount;
            _tmpFilesCount = _cursor.getInt(_cursorIndexOfFilesCount);
            _result.setFilesCount(_tmpFilesCount);
            final int _tmpVideosCount;
            _tmpVideosCount = _cursor.getInt(_cursorIndexOfVideosCount);
            _result.setVideosCount(_tmpVideosCount);
            final int _tmpSeasonsCount;
            _tmpSeasonsCount = _cursor.getInt(_cursorIndexOfSeasonsCount);
            _result.setSeasonsCount(_tmpSeasonsCount);
            final boolean _tmpIsFeatured;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsFeatured);
            _tmpIsFeatured = _tmp_7 != 0;
            _result.setFeatured(_tmpIsFeatured);
            final ThumbnailType _tmpThumbnailType;
            final String _tmp_8;
            _tmp_8 = _cursor.getString(_cursorIndexOfThumbnailType);
            // thumbnailType is decoded with the second enum converter, the same one used for
            // column 14 on write.
            _tmpThumbnailType = __converter_1.fromString(_tmp_8);
            _result.setThumbnailType(_tmpThumbnailType);
            _result.setThumbnail(_tmpThumbnail);
            _result.setBanner(_tmpBanner);
            _result.setLinks(_tmpLinks);
            _result.setAdditionalImages(_tmpAdditionalImages);
          } else {
            _result = null;
          }
          // An id with no row does not produce a null value. It becomes an
          // EmptyResultSetException, which the Single delivers through onError, and the message
          // includes the SQL text.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Runs on both the success and the exception paths, so no cursor outlives a single call.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when this callable is finalized. That keeps its
        // binding valid for every subscription to the Single made before then.
        _statement.release();
      }
    });
  }
}
