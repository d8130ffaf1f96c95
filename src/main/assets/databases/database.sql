-- The bundled catalogue: the tables and columns that BelrinixDatabase and its callers read, and
-- the nine cultures (ids as R.integer.culture_id_*, names as the culture_* strings).
-- database.db is made from this file: sqlite3 database.db < database.sql
PRAGMA user_version = 2;
CREATE TABLE cultures (id INTEGER PRIMARY KEY, cultname TEXT);
CREATE TABLE vermins (id INTEGER PRIMARY KEY, name TEXT, long_name TEXT, vermin_type_id INTEGER, not_in_list INTEGER);
CREATE TABLE vermins_cultures (id INTEGER PRIMARY KEY, vermin_id INTEGER, culture_id INTEGER,
    comment TEXT, alternative_active_substance TEXT, protect_description TEXT);
CREATE TABLE photos (vermin_id INTEGER, culture_id INTEGER, photo TEXT, photodescription TEXT,
    main_photo INTEGER, photo_order INTEGER);
CREATE TABLE preps (id INTEGER PRIMARY KEY, idZZR INTEGER, groupid INTEGER, prepname TEXT, link TEXT);
CREATE TABLE preps_for_vermins (id INTEGER, preps_id INTEGER, doze TEXT, preps_rating INTEGER);
CREATE TABLE preps_for_vermin_culture (id INTEGER PRIMARY KEY, vermin_for_cultures_id INTEGER,
    preps_id INTEGER, preps_rating INTEGER);
CREATE TABLE weeds_details (vermin_id INTEGER, classification TEXT, importance TEXT, description TEXT,
    reproduction TEXT, regulation TEXT);
CREATE TABLE diseases_details (vermin_id INTEGER, symptoms TEXT, conditions TEXT, infection_source TEXT,
    eco_value TEXT, protect_describtion TEXT);
CREATE TABLE pests_details (vermin_id INTEGER, classification TEXT, host_plant TEXT, description TEXT,
    importance_harmfulness TEXT);
CREATE TABLE contacts (id INTEGER PRIMARY KEY, districtId TEXT, name_fam TEXT, position TEXT,
    telefon TEXT, email TEXT);
INSERT INTO cultures (id, cultname) VALUES (1, 'Пшениця'), (2, 'Ячмінь'), (3, 'Ріпак'), (4, 'Кукурудза'),
    (5, 'Цукровий буряк'), (6, 'Картопля'), (7, 'Соняшник'), (8, 'Мак'), (9, 'Бобові');
