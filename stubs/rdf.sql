-- Stand-in for the database's RDF tables: the loader's database and user, the values of all models in
-- MDSYS.RDF_VALUE$, and create_rdf_model(name), which makes the tables of one model anew. Safe to run again.
CREATE DATABASE IF NOT EXISTS rdf;
CREATE DATABASE IF NOT EXISTS MDSYS;
CREATE USER IF NOT EXISTS 'rdf'@'localhost' IDENTIFIED BY 'rdf';
GRANT ALL ON rdf.* TO 'rdf'@'localhost';
GRANT ALL ON MDSYS.* TO 'rdf'@'localhost';

-- VALUE_TYPE: UR (URI), BN (blank node), PL, PL@, PLL, PLL@ (plain literals), TL, TLL (typed literals)
CREATE TABLE IF NOT EXISTS MDSYS.RDF_VALUE$ (
    VALUE_ID BIGINT PRIMARY KEY,
    VALUE_NAME VARCHAR(4000),
    VALUE_TYPE VARCHAR(4) NOT NULL,
    LITERAL_TYPE VARCHAR(4000),
    LANGUAGE_TYPE VARCHAR(80)
);

-- The triples are hashed on sub_id into the partitions p1 to p32 that the loader reads; obj_type and
-- lit_type are the OBJ_* codes of RdfLoader.
DELIMITER //
CREATE OR REPLACE PROCEDURE rdf.create_rdf_model(model VARCHAR(64))
BEGIN
    DECLARE partitions TEXT DEFAULT 'PARTITION p1';
    DECLARE i INT DEFAULT 2;
    WHILE i <= 32 DO
        SET partitions = CONCAT(partitions, ', PARTITION p', i), i = i + 1;
    END WHILE;
    EXECUTE IMMEDIATE CONCAT('CREATE OR REPLACE TABLE ', model, '_part (sub_id BIGINT NOT NULL, ',
        'pred_id BIGINT NOT NULL, obj_id BIGINT NOT NULL, obj_type INT NOT NULL, ',
        'INDEX ', model, '_sub_obj_idx (sub_id, obj_id)) PARTITION BY HASH (sub_id) (', partitions, ')');
    EXECUTE IMMEDIATE CONCAT('CREATE OR REPLACE TABLE ', model, '_pred (pred_id BIGINT PRIMARY KEY, ',
        'pred VARCHAR(4000) NOT NULL)');
    EXECUTE IMMEDIATE CONCAT('CREATE OR REPLACE TABLE ', model, '_obj_lit (lit_id BIGINT PRIMARY KEY, ',
        'lit_val VARCHAR(4000), lit_type INT NOT NULL)');
    EXECUTE IMMEDIATE CONCAT('CREATE OR REPLACE TABLE ', model, '_sub_obj (val_id BIGINT PRIMARY KEY, ',
        'val_prefix VARCHAR(4000) NOT NULL, val_suffix VARCHAR(4000))');
END//
DELIMITER ;
