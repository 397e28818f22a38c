-- The model "example" in the database stand-in: people, a company, an address (a blank node) and
-- their labels and literals. Ids: 1-9 subjects and objects, 20-32 predicates, 40-49 literals.
-- Load: mariadb rdf < example/model.sql
CALL create_rdf_model('example');

REPLACE INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, LITERAL_TYPE, LANGUAGE_TYPE) VALUES
    (1, 'http://example.org/alice', 'UR', NULL, NULL),
    (2, 'http://example.org/bob', 'UR', NULL, NULL),
    (3, 'http://example.org/carol', 'UR', NULL, NULL),
    (4, '_:b1', 'BN', NULL, NULL),
    (5, 'http://example.org/Person', 'UR', NULL, NULL),
    (6, 'http://example.org/Employee', 'UR', NULL, NULL),
    (7, 'http://example.org/acme', 'UR', NULL, NULL),
    (8, 'http://example.org/~alice', 'UR', NULL, NULL),
    (20, 'http://www.w3.org/1999/02/22-rdf-syntax-ns#type', 'UR', NULL, NULL),
    (21, 'http://example.org/knows', 'UR', NULL, NULL),
    (22, 'http://example.org/worksFor', 'UR', NULL, NULL),
    (23, 'http://example.org/address', 'UR', NULL, NULL),
    (24, 'http://example.org/name', 'UR', NULL, NULL),
    (25, 'http://example.org/age', 'UR', NULL, NULL),
    (26, 'http://example.org/height', 'UR', NULL, NULL),
    (27, 'http://example.org/born', 'UR', NULL, NULL),
    (28, 'http://example.org/active', 'UR', NULL, NULL),
    (29, 'http://example.org/employees', 'UR', NULL, NULL),
    (30, 'http://example.org/homepage', 'UR', NULL, NULL),
    (31, 'http://example.org/comment', 'UR', NULL, NULL),
    (32, 'http://example.org/city', 'UR', NULL, NULL),
    (40, 'Alice', 'PL', NULL, NULL),
    (41, 'Bob', 'PL', NULL, NULL),
    (42, 'Robert', 'PL', NULL, NULL),
    (43, '30', 'TL', 'http://www.w3.org/2001/XMLSchema#integer', NULL),
    (44, '1.68', 'TL', 'http://www.w3.org/2001/XMLSchema#double', NULL),
    (45, '1994-03-12', 'TL', 'http://www.w3.org/2001/XMLSchema#date', NULL),
    (46, 'true', 'TL', 'http://www.w3.org/2001/XMLSchema#boolean', NULL),
    (47, '250', 'TL', 'http://www.w3.org/2001/XMLSchema#long', NULL),
    (48, 'Springfield', 'PL', NULL, NULL),
    (49, 'a small firm', 'PL@', NULL, 'en');

INSERT INTO example_pred (pred_id, pred) SELECT VALUE_ID, VALUE_NAME FROM MDSYS.RDF_VALUE$ WHERE VALUE_ID BETWEEN 20 AND 32;

INSERT INTO example_sub_obj (val_id, val_prefix, val_suffix) VALUES
    (1, 'http://example.org/', 'alice'),
    (2, 'http://example.org/', 'bob'),
    (3, 'http://example.org/', 'carol'),
    (4, '_:b1', NULL),
    (5, 'http://example.org/', 'Person'),
    (6, 'http://example.org/', 'Employee'),
    (7, 'http://example.org/', 'acme'),
    (8, 'http://example.org/', '~alice');

-- lit_type: 2 plain string, 5 integer, 10 double, 6 date, 9 boolean, 8 long, 251 with a language tag
INSERT INTO example_obj_lit (lit_id, lit_val, lit_type) VALUES
    (40, 'Alice', 2), (41, 'Bob', 2), (42, 'Robert', 2), (43, '30', 5), (44, '1.68', 10),
    (45, '1994-03-12', 6), (46, 'true', 9), (47, '250', 8), (48, 'Springfield', 2), (49, 'a small firm', 251);

-- obj_type: 0 URI, 1 blank node, else the literal's lit_type
INSERT INTO example_part (sub_id, pred_id, obj_id, obj_type) VALUES
    (1, 20, 5, 0), (1, 20, 6, 0), (1, 21, 2, 0), (1, 21, 3, 0), (1, 22, 7, 0), (1, 24, 40, 2),
    (1, 25, 43, 5), (1, 26, 44, 10), (1, 27, 45, 6), (1, 28, 46, 9), (1, 30, 8, 0),
    (2, 20, 5, 0), (2, 21, 3, 0), (2, 23, 4, 1), (2, 24, 41, 2), (2, 24, 42, 2),
    (4, 32, 48, 2),
    (7, 29, 47, 8), (7, 31, 49, 251);
