/*
 * Declares a fixed catalogue of MediaType constants grouped under a first string: the Text,
 * Application and Image objects each build their entries from that string plus a subtype string,
 * and a few entries pass a third string as well. Each nested object is a Kotlin singleton whose
 * properties are all created when that object is first accessed, so reading MediaTypes.Image.PNG
 * constructs every Image entry but none of the Text ones. Most entries are private, so code
 * outside the nested object can reach only the few declared without that modifier.
 */
package com.jetbrains.toolbox.common.mime

/**
 * Holds no values itself; it only scopes the three nested objects, and each of them initializes on
 * its own first access rather than together with MediaTypes.
 */
object MediaTypes{
    /**
     * Every entry here passes "text" as its first argument; the public ones are OBJC, RUBY, DOCKER
     * and MARKDOWN, so using any other entry from outside means dropping its private modifier
     * first.
     */
    object Text {
        private val PLAIN = MediaType("text", "plain")
        private val TEXT = MediaType("text", "text")
        private val TEX = MediaType("text", "tex")
        private val HTML = MediaType("text", "html")
        private val LOG = MediaType("text", "log")
        private val CSV = MediaType("text", "csv")
        private val RST = MediaType("text", "rst")
        private val SHELL = MediaType("text", "shell")
        private val RUST = MediaType("text", "rust")
        private val C = MediaType("text", "c")
        private val CPP = MediaType("text", "cpp")
        /**
         * OBJC is public while the neighboring OBJCPP stays private, so only OBJC is visible
         * outside Text.
         */
        val OBJC = MediaType("text", "objc")
        private val OBJCPP = MediaType("text", "objcpp")
        private val CSHARP = MediaType("text", "csharp")
        private val FSHARP = MediaType("text", "fsharp")
        private val GO = MediaType("text", "go")
        private val PYTHON = MediaType("text", "python")
        /**
         * The subtype keeps its capital letters as written, as does REQUIREMENTS below; whether
         * that casing matters depends on how MediaType compares its strings.
         */
        private val PYTHON_STUB = MediaType("text", "PythonStub")
        private val ELIXIR = MediaType("text", "elixir")
        private val LUA = MediaType("text", "lua")
        private val PERL = MediaType("text", "perl")
        private val PERL6 = MediaType("text", "perl6")
        private val R = MediaType("text", "r")
        /**
         * The subtype string is "rb", not the constant's name, so anything reading this entry's
         * subtype sees "rb".
         */
        val RUBY = MediaType("text", "rb")
        private val RE = MediaType("text", "re")
        private val PL = MediaType("text", "pl")
        private val COFFEESCRIPT = MediaType("text", "coffeescript")
        private val ERL = MediaType("text", "erl")
        private val HRL = MediaType("text", "hrl")
        private val CLJ = MediaType("text", "clj")
        private val CLOJURE = MediaType("text", "clojure")
        private val ERLANG = MediaType("text", "erlang")
        private val TOML = MediaType("text", "toml")
        private val ZIG = MediaType("text", "zig")
        private val JSON = MediaType("text", "json")
        private val HCL = MediaType("text", "hcl")
        private val X_CMAKE = MediaType("text", "x-cmake")
        private val PROPERTIES = MediaType("text", "properties")
        private val HLSL = MediaType("text", "hlsl")
        /**
         * GRADLE_GROOVY and GRADLE_KTS share the subtype "gradle" and differ only in the third
         * argument, so code that looks only at the first two strings cannot tell them apart.
         */
        private val GRADLE_GROOVY = MediaType("text", "gradle", "groovy")
        private val GRADLE_KTS = MediaType("text", "gradle", "kts")
        private val MAKE = MediaType("text", "make")
        private val MAKEFILE = MediaType("text", "makefile")
        private val KOTLIN = MediaType("text", "kotlin")
        private val KTS = MediaType("text", "kts")
        private val KOTLIN_BUILTINS = MediaType("text", "kotlin_builtins")
        private val KOTLIN_MODULE = MediaType("text", "kotlin_module")
        private val ELM = MediaType("text", "elm")
        private val DART = MediaType("text", "dart")
        private val BICEP = MediaType("text", "bicep")
        /**
         * This subtype contains a space, unlike every other entry in this object.
         */
        private val BICEP_PARAMETERS = MediaType("text", "bicep parameters")
        private val HAML = MediaType("text", "haml")
        private val PUG = MediaType("text", "pug")
        private val HANDLEBARS = MediaType("text", "handlebars")
        private val ASP = MediaType("text", "asp")
        private val CU = MediaType("text", "cu")
        private val CUDA = MediaType("text", "cuda")
        private val SHADERLAB = MediaType("text", "shaderlab")
        /**
         * Public, with subtype "docker"; DOCKERFILE further down is a separate private entry with
         * subtype "dockerfile".
         */
        val DOCKER = MediaType("text", "docker")
        private val EXS = MediaType("text", "exs")
        private val EX = MediaType("text", "ex")
        private val LATEX = MediaType("text", "latex")
        private val JL = MediaType("text", "jl")
        private val JULIA = MediaType("text", "julia")
        private val DOCKERFILE = MediaType("text", "dockerfile")
        /**
         * Both compose entries pass "yaml" as the third argument, while YAML itself is a separate
         * two-argument entry.
         */
        private val DOCKER_COMPOSE = MediaType("text", "docker-compose", "yaml")
        /**
         * The subtype string here is "docker-compose-ignore", which differs from DOCKER_COMPOSE
         * only by that suffix.
         */
        private val DOCKER_COMPOSE_OVERRIDE = MediaType("text", "docker-compose-ignore", "yaml")
        private val DOCKERIGNORE = MediaType("text", "dockerignore")
        private val CSS = MediaType("text", "css")
        private val SCSS = MediaType("text", "scss")
        private val HASKELL = MediaType("text", "haskell")
        private val D = MediaType("text", "d")
        private val SQL = MediaType("text", "sql")
        private val SASS = MediaType("text", "sass")
        private val LESS = MediaType("text", "less")
        private val OCAML = MediaType("text", "ocaml")
        private val POWERSHELL = MediaType("text", "powershell")
        private val PS1 = MediaType("text", "ps1")
        private val BIBTEX = MediaType("text", "bibtex")
        private val JSX = MediaType("text", "jsx")
        private val MDX = MediaType("text", "mdx")
        val MARKDOWN = MediaType("text", "x-markdown")
        /**
         * Uses "license" as subtype, the same subtype as the two-argument LICENSE entry, with
         * MARKDOWN's subtype "x-markdown" as its third argument.
         */
        private val LICENSE_MD = MediaType("text", "license", "x-markdown")
        private val TSX = MediaType("text", "tsx")
        private val GROOVY = MediaType("text", "groovy")
        private val FLOW = MediaType("text", "flow")
        private val SWIFT = MediaType("text", "swift")
        private val VUE = MediaType("text", "vue")
        private val REBASE = MediaType("text", "rebase")
        private val REGEXP = MediaType("text", "regexp")
        private val YAML = MediaType("text", "yaml")
        private val REQUIREMENTS = MediaType("text", "Requirements")
        private val SCALA = MediaType("text", "scala")
        private val SBT = MediaType("text", "sbt", "scala")
        private val COMMIT = MediaType("text", "commit")
        private val DIFF = MediaType("text", "diff")
        private val XML = MediaType("text", "xml")
        private val JAVASCRIPT = MediaType("text", "javascript")
        private val TYPESCRIPT = MediaType("text", "typescript")
        private val VIM = MediaType("text", "vim")
        private val ASM = MediaType("text", "asm")
        private val WASM = MediaType("text", "wasm")
        private val JAVA = MediaType("text", "java")
        private val PHP = MediaType("text", "php")
        private val TWIG = MediaType("text", "twig")
        private val RAZOR = MediaType("text", "razor")
        private val JSP = MediaType("text", "jsp")
        private val SVELTE = MediaType("text", "svelte")
        private val LICENSE = MediaType("text", "license")
        private val GITATTRIBUTES = MediaType("text", "gitattributes")
        private val GITIGNORE = MediaType("text", "gitignore")
        private val AMPER_LANG = MediaType("text", "amper-lang")
        private val AMPER_TEMPLATE = MediaType("text", "amper-template")
        private val AMPER_MODULE = MediaType("text", "amper-module")
        private val POM = MediaType("text", "pom")
        private val TERRAFORM = MediaType("text", "terraform")
        private val TERRAFORM_VARS = MediaType("text", "terraform-vars")
        private val EDITORCONFIG = MediaType("text", "editorconfig", "properties")
        private val JSON_WITH_COMMENTS = MediaType("text", "json-with-comments")
        private val JSON_LINES = MediaType("text", "json-lines")
        private val CMAKE_CACHE = MediaType("text", "cmake-cache")
        private val CMAKE = MediaType("text", "cmake")
        private val GOMOD = MediaType("text", "gomod")
    }

    /**
     * Only BAT is public here; XAML is the one entry in this object with a third argument, "xml".
     */
    object Application {
        private val JAR = MediaType("application", "jar")
        private val JSON5 = MediaType("application", "json5")
        private val PDF = MediaType("application", "pdf")
        private val AI = MediaType("application", "ai")
        private val PSD = MediaType("application", "psd")
        private val ZIP = MediaType("application", "zip")
        val BAT = MediaType("application", "bat")
        private val XAML = MediaType("application", "xaml", "xml")
    }

    /**
     * PNG and SVG are the public image entries; JPG and JPEG, and TIF and TIFF, are distinct
     * constants with different subtype strings, so a comparison of subtypes treats each pair as
     * two values.
     */
    object Image {
        private val JPG = MediaType("image", "jpg")
        private val JPEG = MediaType("image", "jpeg")
        val PNG = MediaType("image", "png")
        private val WEBP = MediaType("image", "webp")
        private val GIF = MediaType("image", "gif")
        private val APNG = MediaType("image", "apng")
        private val PJP = MediaType("image", "pjp")
        /**
         * SVG passes "xml" as its third argument, the same value XAML in Application uses.
         */
        val SVG = MediaType("image", "svg", "xml")
        private val JFIF = MediaType("image", "jfif")
        private val PJPEG = MediaType("image", "pjpeg")
        private val AVIF = MediaType("image", "avif")
        private val TIF = MediaType("image", "tif")
        private val TIFF = MediaType("image", "tiff")
        private val CUR = MediaType("image", "cur")
        private val BMP = MediaType("image", "bmp")
        private val ICO = MediaType("image", "ico")
    }

}
