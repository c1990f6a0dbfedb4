-- Part of the stand-in for the shop's master program (stubs/master): a small shop's data (shop id 1),
-- loaded after the like_myschema rows have made the tables. updated = change time (epoch s).
-- Known passwords (staff.password = lower-hex md5 of the password):
--   staff_num 1001 (张三) = 123456, staff_num 1002 (李四) = 654321, staff_num 1003 (王五, stat 1, inactive) = 111111
INSERT INTO staff (id, shop_id, division_id, name, staff_num, stat, deleted, password, updated) VALUES
('st1', 1, 'd1', '张三', '1001', 0, 0, 'e10adc3949ba59abbe56e057f20f883e', 1700000101),
('st2', 1, 'd2', '李四', '1002', 0, 0, 'c33367701511b4f6020ec61ded352059', 1700000102),
('st3', 1, 'd1', '王五', '1003', 1, 0, '96e79218965eb72c92a549dd5a330112', 1700000103);
INSERT INTO division (id, shop_id, name, alias, division_type, sequences, deleted, updated) VALUES
('d1', 1, '前台', 'QT', 2, 1, 0, 1700000201),
('d2', 1, '仓库', 'CK', 3, 2, 0, 1700000202),
('d3', 1, '办公室', 'BGS', 1, 3, 0, 1700000203);
INSERT INTO goods (id, shop_id, name, pinyin_code, goods_type, deleted, updated) VALUES
('g1', 1, '可口可乐', 'KKKL', 10, 0, 1700000301),
('g2', 1, '百事可乐', 'BSKL', 10, 0, 1700000302),
('g3', 1, '矿泉水', 'KQS', 11, 0, 1700000303),
('g4', 1, '薯片', 'SP', 12, 0, 1700000304),
('g5', 1, '咖啡豆', 'KFD', 20, 0, 1700000305);
INSERT INTO spec (id, goods_id, name, deleted, updated) VALUES
('sp1', 'g1', '330ml', 0, 1700000401),
('sp2', 'g2', '330ml', 0, 1700000402),
('sp3', 'g3', '550ml', 0, 1700000403),
('sp4', 'g4', '原味', 0, 1700000404),
('sp5', 'g4', '番茄味', 0, 1700000405),
('sp6', 'g5', '1kg', 0, 1700000406);
INSERT INTO sku (id, spec_id, shop_id, price, cost, deleted, updated) VALUES
('k1', 'sp1', 1, 3.5, 2, 0, 1700000501),
('k2', 'sp2', 1, 3, 1.8, 0, 1700000502),
('k3', 'sp3', 1, 2, 0.8, 0, 1700000503),
('k4', 'sp4', 1, 6.5, 4, 0, 1700000504),
('k5', 'sp5', 1, 6.5, 4, 0, 1700000505),
('k6', 'sp6', 1, 120, 80, 0, 1700000506);
-- codes ending 12345 belong to three specs (suffix search "12345" finds three); "8801" is a short code
INSERT INTO code (id, code, spec_id, deleted, updated) VALUES
('c1', '6901234512345', 'sp1', 0, 1700000601),
('c2', '6909876512345', 'sp2', 0, 1700000602),
('c3', '6901111100022', 'sp3', 0, 1700000603),
('c4', '6902222212345', 'sp4', 0, 1700000604),
('c5', '6902222200044', 'sp5', 0, 1700000605),
('c6', '6903333300055', 'sp6', 0, 1700000606),
('c7', '8801', 'sp1', 0, 1700000607);
-- stock per division; k5 has no row in d2 (a count there inserts one)
INSERT INTO sku_stock (id, sku_id, shop_id, division_id, stock, deleted, updated) VALUES
('ss1', 'k1', 1, 'd1', 24, 0, 1700000701),
('ss2', 'k2', 1, 'd1', 12, 0, 1700000702),
('ss3', 'k3', 1, 'd1', 48, 0, 1700000703),
('ss4', 'k4', 1, 'd1', 10, 0, 1700000704),
('ss5', 'k5', 1, 'd1', 8, 0, 1700000705),
('ss6', 'k6', 1, 'd1', 5, 0, 1700000706),
('ss7', 'k1', 1, 'd2', 120, 0, 1700000707),
('ss8', 'k2', 1, 'd2', 60, 0, 1700000708),
('ss9', 'k3', 1, 'd2', 200, 0, 1700000709),
('ss10', 'k4', 1, 'd2', 30, 0, 1700000710);
INSERT INTO bom_formula (id, spec_id, deleted, updated) VALUES
('bf1', 'sp6', 0, 1700000801);
INSERT INTO bom_writeoff_diff (id, spec_id, division_id, goods_type, usage_estimate, deleted, updated) VALUES
('bd1', 'sp1', 'd1', 10, 2, 0, 1700000901),
('bd2', 'sp3', 'd1', 10, 0, 0, 1700000902);
-- master only: the module licence list of sys.modules (the app's own module is never listed)
CREATE TABLE sys_module (module_id VARCHAR(32) PRIMARY KEY, name VARCHAR(64), pkg VARCHAR(128), sha1 VARCHAR(40), type VARCHAR(8), version VARCHAR(16));
INSERT INTO sys_module (module_id, name, pkg, sha1, type, version) VALUES
('LK3_APP_POS', '收银', 'cn.dradeno.like3phone.pos', '', '1', '2.3.1');
