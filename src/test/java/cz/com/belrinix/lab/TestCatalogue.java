package cz.com.belrinix.lab;

import android.database.sqlite.SQLiteDatabase;

import cz.com.belrinix.lab.database.BelrinixDatabase;

/**
 * Test data: fills the app's catalogue database (the bundled schema) with three pests of each type
 * for wheat (culture 1), one also for barley (2), their photos (assets/photos), details, products
 * and a contact.
 */
public final class TestCatalogue {

    public static final int WHEAT = 1;
    public static final int BARLEY = 2;
    /** Weeds 1-3, diseases 4-6, pests 7-9; 10 is a pest kept out of the lists (not_in_list). */
    public static final int AMBROSIA = 1, POWDERY_MILDEW = 4, APHID = 8, HIDDEN = 10;
    public static final String PHOTO = "sample_green.png", PHOTO_2 = "sample_brown.png";

    private TestCatalogue() {
    }

    public static void fill() {
        SQLiteDatabase db = BelrinixDatabase.getInstance().getWritableDatabase();
        Object[][] vermins = {
                {1, "Амброзія", "Ambrosia artemisiifolia", 1}, {2, "берізка польова", "Convolvulus arvensis", 1},
                {3, "Осот рожевий", "Cirsium arvense", 1}, {4, "Борошниста роса", "Blumeria graminis", 2},
                {5, "Іржа бура", "Puccinia recondita", 2}, {6, "Септоріоз", "Septoria tritici", 2},
                {7, "Клоп черепашка", "Eurygaster integriceps", 3}, {8, "Попелиця", "Schizaphis graminum", 3},
                {9, "Жужелиця", "Zabrus tenebrioides", 3}};
        for (Object[] v : vermins) {
            int id = (Integer) v[0];
            row(db, "vermins", id, v[1], v[2], v[3], null);
            row(db, "vermins_cultures", id, id, WHEAT, "Коментар " + id, "Речовина " + id,
                    "Захист від [vermin id=" + (id % 9 + 1) + "]сусіда[/vermin]");
            row(db, "photos", id, null, PHOTO, "Фото " + v[1], 1, 1);
            row(db, "preps_for_vermin_culture", id, id, (Integer) v[3], 3);
            row(db, "preps_for_vermins", id, (Integer) v[3], "1 л/га", 2);
        }
        row(db, "vermins", HIDDEN, "Прихований", "Hidden", 3, 1);
        row(db, "vermins_cultures", HIDDEN, HIDDEN, WHEAT, null, null, null);
        // The details query joins every culture row of a pest (given SQL), so barley's row says the same.
        row(db, "vermins_cultures", 11, POWDERY_MILDEW, BARLEY, "Коментар 4", "Речовина 4", "Захист від [vermin id=5]сусіда[/vermin]");
        // Powdery mildew has a shared second photo and one for wheat only.
        row(db, "photos", POWDERY_MILDEW, null, PHOTO_2, "Друге фото", 0, 2);
        row(db, "photos", POWDERY_MILDEW, WHEAT, "sample_wheat.png", "Фото для пшениці", 0, 3);
        row(db, "weeds_details", AMBROSIA, "Айстрові", "Карантинний бур'ян", "Однорічник", "Насінням", "Гербіциди");
        row(db, "diseases_details", POWDERY_MILDEW, "Білий наліт", "Волога", "Рештки", "Втрати врожаю", "Фунгіциди");
        row(db, "pests_details", APHID, "Попелиці", "Злаки", "Дрібна комаха", "Висока");
        row(db, "preps", 1, 101, 69, "Гербіцид А", "http://preps.example/1");
        row(db, "preps", 2, 102, 70, "Фунгіцид Б", null);
        row(db, "preps", 3, 103, 71, "Інсектицид В", "http://preps.example/3");
        row(db, "contacts", 1, "5, 12, 7", "Іван Петренко", "Консультант", "+380441234567", "ivan@lab.example");
    }

    private static void row(SQLiteDatabase db, String table, Object... values) {
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < values.length; i++) {
            marks.append(",?");
        }
        db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
    }
}
