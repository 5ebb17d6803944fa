CREATE TABLE IF NOT EXISTS product_categories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id BIGINT,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS products (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    description VARCHAR,
    product_type VARCHAR(32),
    status VARCHAR(32),
    category_id BIGINT
);

CREATE TABLE IF NOT EXISTS product_descriptions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT,
    content VARCHAR
);

CREATE TABLE IF NOT EXISTS product_images (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT,
    url VARCHAR(1024),
    sort_order INT
);

CREATE TABLE IF NOT EXISTS product_variants (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT,
    code VARCHAR(64),
    name VARCHAR(255),
    price DECIMAL(19, 2)
);

CREATE TABLE IF NOT EXISTS product_tags (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS product_tag_relations (
    product_id BIGINT NOT NULL,
    tag_id BIGINT NOT NULL,
    PRIMARY KEY (product_id, tag_id)
);

CREATE TABLE IF NOT EXISTS customers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(255) UNIQUE
);

CREATE TABLE IF NOT EXISTS orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_code VARCHAR(64) NOT NULL UNIQUE,
    customer_id BIGINT,
    sales_channel_id BIGINT,
    total_amount DECIMAL(19, 2),
    subtotal_amount DECIMAL(19, 2),
    discount_amount DECIMAL(19, 2),
    shipping_amount DECIMAL(19, 2),
    payable_amount DECIMAL(19, 2),
    paid_amount DECIMAL(19, 2),
    status VARCHAR(32),
    payment_status VARCHAR(32),
    fulfillment_status VARCHAR(32),
    refund_status VARCHAR(32),
    paid_at TIMESTAMP WITH TIME ZONE,
    fulfilled_at TIMESTAMP WITH TIME ZONE,
    confirm_at TIMESTAMP WITH TIME ZONE,
    expire_at TIMESTAMP WITH TIME ZONE,
    deleted_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE,
    updated_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS order_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT,
    product_id BIGINT,
    variant_id BIGINT,
    quantity INT,
    unit_price DECIMAL(19, 2)
);

CREATE TABLE IF NOT EXISTS comments (
    name VARCHAR(64) PRIMARY KEY,
    raw VARCHAR,
    content VARCHAR,
    owner VARCHAR(255),
    subject_group VARCHAR(255),
    subject_kind VARCHAR(255),
    subject_name VARCHAR(255),
    approved BOOLEAN,
    pending_reply_count INT,
    creation_time TIMESTAMP WITH TIME ZONE
);
