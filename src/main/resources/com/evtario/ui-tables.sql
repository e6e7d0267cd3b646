-- Tables of the admin UI (users, their roles, the modules' permissions that roles hold, and settings), read through java:/neptune/datasource.
create table if not exists users_realm (
	user_name varchar(64) primary key,
	user_pass varchar(128),
	password_modified_date timestamp,
	status integer default 1,
	createdate timestamp default current_timestamp,
	updatedate timestamp
);
create table if not exists user_data (
	user_name varchar(64) primary key,
	firstname varchar(64),
	lastname varchar(64),
	email varchar(128),
	phone varchar(32),
	employeeid varchar(32),
	department varchar(64),
	location varchar(64),
	extension varchar(16),
	createdate timestamp default current_timestamp,
	updatedate timestamp
);
create table if not exists bigRole (
	bigrole varchar(64) primary key,
	description varchar(255)
);
create table if not exists bigRole_role (
	bigrole varchar(64),
	role varchar(128)
);
create table if not exists user_bigRole (
	user_name varchar(64),
	bigrole varchar(64),
	updatedate timestamp
);
create table if not exists TTV_MODULE (
	id bigint primary key,
	name varchar(255),
	displayName varchar(255)
);
create table if not exists TTV_PERMISSION (
	id bigint primary key,
	name varchar(255),
	displayName varchar(255),
	module bigint references TTV_MODULE (id)
);
create table if not exists TTV_PERMISSIONACTION (
	permission bigint not null references TTV_PERMISSION (id),
	action varchar(255)
);
create table if not exists TTV_PERMISSIONSECTION (
	permission bigint not null references TTV_PERMISSION (id),
	section varchar(255)
);
create table if not exists TTV_PERMISSIONMENU (
	permission bigint not null references TTV_PERMISSION (id),
	menu varchar(255)
);
create table if not exists TTV_BIGROLEPERMISSION (
	bigrole varchar(64),
	permission bigint
);
create table if not exists UI_PROPERTIES (
	name varchar(64) primary key,
	value varchar(255)
);
