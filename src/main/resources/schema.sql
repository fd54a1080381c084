CREATE TABLE IF NOT EXISTS CustomerInfo (
    CUSTOMERID BIGINT AUTO_INCREMENT PRIMARY KEY,
    CUSTOMERNAME VARCHAR(255) NOT NULL UNIQUE,
    ORGANISATION VARCHAR(255),
    CONTACTPERSON VARCHAR(255),
    CONTACTEMAIL VARCHAR(255),
    REPORTHEADER VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS AaaRole (
    ROLE_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL UNIQUE
);
MERGE INTO AaaRole KEY (ROLE_ID) VALUES (1, 'Administrator'), (2, 'Operator'), (3, 'Guest');

CREATE TABLE IF NOT EXISTS RMMPARAMS (
    PARAM_NAME VARCHAR(255) PRIMARY KEY,
    PARAM_VALUE VARCHAR(1000),
    MODIFIED_TIME BIGINT
);

CREATE TABLE IF NOT EXISTS ADSProductAPIS (
    PRODUCT_ID BIGINT NOT NULL,
    API_NAME VARCHAR(100) NOT NULL,
    HTTP_METHOD VARCHAR(10) NOT NULL,
    API_URL VARCHAR(255) NOT NULL,
    PRIMARY KEY (PRODUCT_ID, API_NAME)
);
MERGE INTO ADSProductAPIS KEY (PRODUCT_ID, API_NAME) VALUES
    (1, 'ADD_CUSTOMER', 'POST', '/api/json/addCustomer'),
    (1, 'GET_CUSTOMER', 'GET', '/api/json/getCustomer'),
    (1, 'UPDATE_CUSTOMER', 'POST', '/api/json/updateCustomer'),
    (1, 'DELETE_CUSTOMER', 'POST', '/api/json/deleteCustomer'),
    (1, 'LIST_CUSTOMERS', 'GET', '/api/json/listCustomers'),
    (1, 'GET_REMOTE_OFFICE', 'GET', '/api/json/getRemoteOffice'),
    (1, 'ADD_REMOTE_OFFICE', 'POST', '/api/json/addRemoteOffice'),
    (1, 'UPDATE_REMOTE_OFFICE', 'POST', '/api/json/updateRemoteOffice'),
    (1, 'DELETE_REMOTE_OFFICE', 'POST', '/api/json/deleteRemoteOffice'),
    (1, 'GET_PWD_POLICY', 'GET', '/api/json/getPasswordPolicy'),
    (1, 'SAVE_PWD_POLICY', 'POST', '/api/json/savePasswordPolicy'),
    (1, 'GET_USERS', 'GET', '/api/json/getUsers'),
    (1, 'ADD_USER', 'POST', '/api/json/addUser'),
    (1, 'UPDATE_USER', 'POST', '/api/json/updateUser'),
    (1, 'DELETE_USER', 'POST', '/api/json/deleteUser'),
    (1, 'UPDATE_PASSWORD', 'POST', '/api/json/updatePassword'),
    (1, 'CHANGE_PASSWORD', 'POST', '/api/json/changePassword'),
    (1, 'SAVE_NAT_SETTINGS', 'POST', '/api/json/saveNatSettings'),
    (1, 'UPDATE_PERSONALIZE', 'POST', '/api/json/updatePersonalize');
