package com.jetbrains.toolbox.platform.fileType.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Keys are listed by hand, so a key added to FileTypeImageKeys but not here is missed by callers
 * iterating this list. A new list is built on each call, in the order written.
 */
fun FileTypeImageKeys.allKeys(): List<ImageKey> = listOf(
    amper,
    asm,
    asp,
    audio,
    batch,
    bicep,
    c,
    cSharp,
    clojure,
    cmake,
    coffeescript,
    column,
    config,
    cpp,
    css,
    csv,
    cuda,
    d,
    dart,
    database,
    diff,
    django,
    docker,
    dockerCompose,
    dockerIgnore,
    elixir,
    elm,
    erlang,
    fSharp,
    fastApi,
    flask,
    font,
    git,
    gitHub,
    gitIgnore,
    go,
    gradle,
    graphQL,
    groovy,
    hacklang,
    haml,
    handlebars,
    hashicorp,
    haskell,
    haxe,
    hcl,
    header,
    hlsl,
    html,
    illustrator,
    image,
    ini,
    java,
    javaScript,
    jest,
    json,
    jsp,
    julia,
    kotlin,
    less,
    license,
    log,
    lua,
    make,
    makefile,
    markdown,
    maven,
    mdx,
    mocha,
    mustache,
    nodeJS,
    objectiveC,
    objectiveCpp,
    oCaml,
    pdf,
    perl,
    photoshop,
    php,
    powershell,
    pug,
    puppet,
    python,
    r,
    razor,
    react,
    reasonMl,
    regexp,
    rst,
    ruby,
    rust,
    sass,
    sbt,
    scala,
    schema,
    scss,
    shaderLab,
    shell,
    sln,
    smarty,
    spring,
    sql,
    stylus,
    svelte,
    swift,
    table,
    terraform,
    tex,
    text,
    toml,
    twig,
    typeScript,
    video,
    view,
    vim,
    vue,
    wasm,
    webpack,
    xml,
    yaml,
    yarn,
    yml,
    zig,
    zip
)

/**
 * Holds one image key per file type, each built by imageKey with this object as the type argument,
 * so within this object the string passed is the only thing that tells two keys apart. The strings
 * are written out by hand and do not follow the property names in any single pattern: Swift uses
 * "swiftLang", CSharp, FSharp, ObjectiveC, DockerCompose and DockerIgnore use hyphens, while
 * ObjectiveCpp ("objectivecpp") and GitIgnore ("gitignore") do not. Renaming a property therefore
 * leaves its key unchanged, and editing a string changes the key while the property name stays the
 * same. Yaml and Yml, and Make and Makefile, are separate keys with separate strings, not aliases
 * of one another. Kotlin builds every val here together the first time any member of the object is
 * read, so each imageKey call runs once per process and afterwards every caller sees the same
 * instances.
 */
object FileTypeImageKeys {

    /**
     * Image key for an Amper file.
     */
    val amper: ImageKey = imageKey<FileTypeImageKeys>("amper")

    /**
     * Image key for an assembly file.
     */
    val asm: ImageKey = imageKey<FileTypeImageKeys>("asm")

    /**
     * Image key for an Active Server Page file.
     */
    val asp: ImageKey = imageKey<FileTypeImageKeys>("asp")

    /**
     * Image key for an audio file.
     */
    val audio: ImageKey = imageKey<FileTypeImageKeys>("audio")

    /**
     * Image key for a batch file.
     */
    val batch: ImageKey = imageKey<FileTypeImageKeys>("batch")

    /**
     * Image key for an Azure Bicep file.
     */
    val bicep: ImageKey = imageKey<FileTypeImageKeys>("bicep")

    /**
     * Image key for a C file.
     */
    val c: ImageKey = imageKey<FileTypeImageKeys>("c")

    /**
     * Image key for a C# file.
     */
    val cSharp: ImageKey = imageKey<FileTypeImageKeys>("c-sharp")

    /**
     * Image key for a Clojure file.
     */
    val clojure: ImageKey = imageKey<FileTypeImageKeys>("clojure")

    /**
     * Image key for a CMake file.
     */
    val cmake: ImageKey = imageKey<FileTypeImageKeys>("cmake")

    /**
     * Image key for a CoffeeScript file.
     */
    val coffeescript: ImageKey = imageKey<FileTypeImageKeys>("coffeescript")

    /**
     * Image key for a column file.
     */
    val column: ImageKey = imageKey<FileTypeImageKeys>("column")

    /**
     * Image key for a config file.
     */
    val config: ImageKey = imageKey<FileTypeImageKeys>("config")

    /**
     * Image key for a C++ file.
     */
    val cpp: ImageKey = imageKey<FileTypeImageKeys>("cpp")

    /**
     * Image key for a Cascading Style Sheets file.
     */
    val css: ImageKey = imageKey<FileTypeImageKeys>("css")

    /**
     * Image key for a CSV file.
     */
    val csv: ImageKey = imageKey<FileTypeImageKeys>("csv")

    /**
     * Image key for a CUDA file.
     */
    val cuda: ImageKey = imageKey<FileTypeImageKeys>("cuda")

    /**
     * Image key for a D file.
     */
    val d: ImageKey = imageKey<FileTypeImageKeys>("d")

    /**
     * Image key for a Dart file.
     */
    val dart: ImageKey = imageKey<FileTypeImageKeys>("dart")

    /**
     * Image key for a database file.
     */
    val database: ImageKey = imageKey<FileTypeImageKeys>("database")

    /**
     * Image key for a diff file.
     */
    val diff: ImageKey = imageKey<FileTypeImageKeys>("diff")

    /**
     * Image key for a Django file.
     */
    val django: ImageKey = imageKey<FileTypeImageKeys>("django")

    /**
     * Image key for a Docker file.
     */
    val docker: ImageKey = imageKey<FileTypeImageKeys>("docker")

    /**
     * Image key for a Docker Compose file.
     */
    val dockerCompose: ImageKey = imageKey<FileTypeImageKeys>("docker-compose")

    /**
     * Image key for a dockerignore file.
     */
    val dockerIgnore: ImageKey = imageKey<FileTypeImageKeys>("docker-ignore")

    /**
     * Image key for an Elixir file.
     */
    val elixir: ImageKey = imageKey<FileTypeImageKeys>("elixir")

    /**
     * Image key for an Elm file.
     */
    val elm: ImageKey = imageKey<FileTypeImageKeys>("elm")

    /**
     * Image key for an Erlang file.
     */
    val erlang: ImageKey = imageKey<FileTypeImageKeys>("erlang")

    /**
     * Image key for an F# file.
     */
    val fSharp: ImageKey = imageKey<FileTypeImageKeys>("f-sharp")

    /**
     * Image key for a FastAPI file.
     */
    val fastApi: ImageKey = imageKey<FileTypeImageKeys>("fastapi")

    /**
     * Image key for a Flask file.
     */
    val flask: ImageKey = imageKey<FileTypeImageKeys>("flask")

    /**
     * Image key for a font file.
     */
    val font: ImageKey = imageKey<FileTypeImageKeys>("font")

    /**
     * Image key for a Git file.
     */
    val git: ImageKey = imageKey<FileTypeImageKeys>("git")

    /**
     * Image key for a GitHub file.
     */
    val gitHub: ImageKey = imageKey<FileTypeImageKeys>("github")

    /**
     * Image key for a GitIgnore file.
     */
    val gitIgnore: ImageKey = imageKey<FileTypeImageKeys>("gitignore")

    /**
     * Image key for a Go file.
     */
    val go: ImageKey = imageKey<FileTypeImageKeys>("go")

    /**
     * Image key for a Gradle file.
     */
    val gradle: ImageKey = imageKey<FileTypeImageKeys>("gradle")

    /**
     * Image key for a GraphQL file.
     */
    val graphQL: ImageKey = imageKey<FileTypeImageKeys>("graphql")

    /**
     * Image key for a Groovy file.
     */
    val groovy: ImageKey = imageKey<FileTypeImageKeys>("groovy")

    /**
     * Image key for a HackLang file.
     */
    val hacklang: ImageKey = imageKey<FileTypeImageKeys>("hacklang")

    /**
     * Image key for a Haml file.
     */
    val haml: ImageKey = imageKey<FileTypeImageKeys>("haml")

    /**
     * Image key for a Handlebars file.
     */
    val handlebars: ImageKey = imageKey<FileTypeImageKeys>("handlebars")

    /**
     * Image key for a Hashicorp file.
     */
    val hashicorp: ImageKey = imageKey<FileTypeImageKeys>("hashicorp")

    /**
     * Image key for a Haskell file.
     */
    val haskell: ImageKey = imageKey<FileTypeImageKeys>("haskell")

    /**
     * Image key for a Haxe file.
     */
    val haxe: ImageKey = imageKey<FileTypeImageKeys>("haxe")

    /**
     * Image key for a HCL file.
     */
    val hcl: ImageKey = imageKey<FileTypeImageKeys>("hcl")

    /**
     * Image key for a header file.
     */
    val header: ImageKey = imageKey<FileTypeImageKeys>("header")

    /**
     * Image key for a HLSL file.
     */
    val hlsl: ImageKey = imageKey<FileTypeImageKeys>("hlsl")

    /**
     * Image key for an HTML file.
     */
    val html: ImageKey = imageKey<FileTypeImageKeys>("html")

    /**
     * Image key for an Adobe Illustrator file.
     */
    val illustrator: ImageKey = imageKey<FileTypeImageKeys>("illustrator")

    /**
     * Image key for an image file.
     */
    val image: ImageKey = imageKey<FileTypeImageKeys>("image")

    /**
     * Image key for an INI file.
     */
    val ini: ImageKey = imageKey<FileTypeImageKeys>("ini")

    /**
     * Image key for a Java file.
     */
    val java: ImageKey = imageKey<FileTypeImageKeys>("java")

    /**
     * Image key for a JavaScript file.
     */
    val javaScript: ImageKey = imageKey<FileTypeImageKeys>("javascript")

    /**
     * Image key for a Jest file.
     */
    val jest: ImageKey = imageKey<FileTypeImageKeys>("jest")

    /**
     * Image key for a JSON file.
     */
    val json: ImageKey = imageKey<FileTypeImageKeys>("json")

    /**
     * Image key for a Java Server Page file.
     */
    val jsp: ImageKey = imageKey<FileTypeImageKeys>("jsp")

    /**
     * Image key for a Julia file.
     */
    val julia: ImageKey = imageKey<FileTypeImageKeys>("julia")

    /**
     * Image key for a Kotlin file.
     */
    val kotlin: ImageKey = imageKey<FileTypeImageKeys>("kotlin")

    /**
     * Image key for a Less file.
     */
    val less: ImageKey = imageKey<FileTypeImageKeys>("less")

    /**
     * Image key for a license file.
     */
    val license: ImageKey = imageKey<FileTypeImageKeys>("license")

    /**
     * Image key for a log file.
     */
    val log: ImageKey = imageKey<FileTypeImageKeys>("log")

    /**
     * Image key for a Lua file.
     */
    val lua: ImageKey = imageKey<FileTypeImageKeys>("lua")

    /**
     * Image key for a make file.
     */
    val make: ImageKey = imageKey<FileTypeImageKeys>("make")

    /**
     * Image key for a Makefile file.
     */
    val makefile: ImageKey = imageKey<FileTypeImageKeys>("makefile")

    /**
     * Image key for a Markdown file.
     */
    val markdown: ImageKey = imageKey<FileTypeImageKeys>("markdown")

    /**
     * Image key for a Maven file.
     */
    val maven: ImageKey = imageKey<FileTypeImageKeys>("maven")

    /**
     * Image key for a MDX file.
     */
    val mdx: ImageKey = imageKey<FileTypeImageKeys>("mdx")

    /**
     * Image key for a mocha file.
     */
    val mocha: ImageKey = imageKey<FileTypeImageKeys>("mocha")

    /**
     * Image key for a Mustache file.
     */
    val mustache: ImageKey = imageKey<FileTypeImageKeys>("mustache")

    /**
     * Image key for a Node.js file.
     */
    val nodeJS: ImageKey = imageKey<FileTypeImageKeys>("nodejs")

    /**
     * Image key for an Objective-C file.
     */
    val objectiveC: ImageKey = imageKey<FileTypeImageKeys>("objective-c")

    /**
     * Image key for an Objective-C++ file.
     */
    val objectiveCpp: ImageKey = imageKey<FileTypeImageKeys>("objectivecpp")

    /**
     * Image key for an OCaml file.
     */
    val oCaml: ImageKey = imageKey<FileTypeImageKeys>("ocaml")

    /**
     * Image key for a PDF file.
     */
    val pdf: ImageKey = imageKey<FileTypeImageKeys>("pdf")

    /**
     * Image key for a Perl file.
     */
    val perl: ImageKey = imageKey<FileTypeImageKeys>("perl")

    /**
     * Image key for a Photoshop file.
     */
    val photoshop: ImageKey = imageKey<FileTypeImageKeys>("photoshop")

    /**
     * Image key for a PHP file.
     */
    val php: ImageKey = imageKey<FileTypeImageKeys>("php")

    /**
     * Image key for a PowerShell file.
     */
    val powershell: ImageKey = imageKey<FileTypeImageKeys>("powershell")

    /**
     * Image key for a Pug file.
     */
    val pug: ImageKey = imageKey<FileTypeImageKeys>("pug")

    /**
     * Image key for a Puppet file.
     */
    val puppet: ImageKey = imageKey<FileTypeImageKeys>("puppet")

    /**
     * Image key for a Python file.
     */
    val python: ImageKey = imageKey<FileTypeImageKeys>("python")

    /**
     * Image key for an R file.
     */
    val r: ImageKey = imageKey<FileTypeImageKeys>("r")

    /**
     * Image key for a Razor file.
     */
    val razor: ImageKey = imageKey<FileTypeImageKeys>("razor")

    /**
     * Image key for a React file.
     */
    val react: ImageKey = imageKey<FileTypeImageKeys>("react")

    /**
     * Image key for a ReasonML file.
     */
    val reasonMl: ImageKey = imageKey<FileTypeImageKeys>("reasonml")

    /**
     * Image key for a Regexp file.
     */
    val regexp: ImageKey = imageKey<FileTypeImageKeys>("regexp")

    /**
     * Image key for a reStructuredText file.
     */
    val rst: ImageKey = imageKey<FileTypeImageKeys>("rst")

    /**
     * Image key for a Ruby file.
     */
    val ruby: ImageKey = imageKey<FileTypeImageKeys>("ruby")

    /**
     * Image key for a Rust file.
     */
    val rust: ImageKey = imageKey<FileTypeImageKeys>("rust")

    /**
     * Image key for a Sass file.
     */
    val sass: ImageKey = imageKey<FileTypeImageKeys>("sass")

    /**
     * Image key for a SBT file.
     */
    val sbt: ImageKey = imageKey<FileTypeImageKeys>("sbt")

    /**
     * Image key for a Scala file.
     */
    val scala: ImageKey = imageKey<FileTypeImageKeys>("scala")

    /**
     * Image key for a schema file.
     */
    val schema: ImageKey = imageKey<FileTypeImageKeys>("schema")

    /**
     * Image key for a Scss file.
     */
    val scss: ImageKey = imageKey<FileTypeImageKeys>("scss")

    /**
     * Image key for a ShaderLab file.
     */
    val shaderLab: ImageKey = imageKey<FileTypeImageKeys>("shaderlab")

    /**
     * Image key for a shell file.
     */
    val shell: ImageKey = imageKey<FileTypeImageKeys>("shell")

    /**
     * Image key for a Visual Studio solution file.
     */
    val sln: ImageKey = imageKey<FileTypeImageKeys>("sln")

    /**
     * Image key for a Smarty file.
     */
    val smarty: ImageKey = imageKey<FileTypeImageKeys>("smarty")

    /**
     * Image key for a Spring file.
     */
    val spring: ImageKey = imageKey<FileTypeImageKeys>("spring")

    /**
     * Image key for an SQL file.
     */
    val sql: ImageKey = imageKey<FileTypeImageKeys>("sql")

    /**
     * Image key for a Stylus file.
     */
    val stylus: ImageKey = imageKey<FileTypeImageKeys>("stylus")

    /**
     * Image key for a Svelte file.
     */
    val svelte: ImageKey = imageKey<FileTypeImageKeys>("svelte")

    /**
     * Image key for a Swift file.
     */
    val swift: ImageKey = imageKey<FileTypeImageKeys>("swiftLang")

    /**
     * Image key for a table file.
     */
    val table: ImageKey = imageKey<FileTypeImageKeys>("table")

    /**
     * Image key for a Terraform file.
     */
    val terraform: ImageKey = imageKey<FileTypeImageKeys>("terraform")

    /**
     * Image key for a TeX file.
     */
    val tex: ImageKey = imageKey<FileTypeImageKeys>("tex")

    /**
     * Image key for a plain-text file.
     */
    val text: ImageKey = imageKey<FileTypeImageKeys>("text")

    /**
     * Image key for a TOML file.
     */
    val toml: ImageKey = imageKey<FileTypeImageKeys>("toml")

    /**
     * Image key for a Twig file.
     */
    val twig: ImageKey = imageKey<FileTypeImageKeys>("twig")

    /**
     * Image key for a TypeScript file.
     */
    val typeScript: ImageKey = imageKey<FileTypeImageKeys>("typescript")

    /**
     * Image key for a video file.
     */
    val video: ImageKey = imageKey<FileTypeImageKeys>("video")

    /**
     * Image key for a view file.
     */
    val view: ImageKey = imageKey<FileTypeImageKeys>("view")

    /**
     * Image key for a Vim file.
     */
    val vim: ImageKey = imageKey<FileTypeImageKeys>("vim")

    /**
     * Image key for a Vue file.
     */
    val vue: ImageKey = imageKey<FileTypeImageKeys>("vue")

    /**
     * Image key for a WebAssembly file.
     */
    val wasm: ImageKey = imageKey<FileTypeImageKeys>("wasm")

    /**
     * Image key for a Webpack file.
     */
    val webpack: ImageKey = imageKey<FileTypeImageKeys>("webpack")

    /**
     * Image key for an XML file.
     */
    val xml: ImageKey = imageKey<FileTypeImageKeys>("xml")

    /**
     * Image key for a YAML file.
     */
    val yaml: ImageKey = imageKey<FileTypeImageKeys>("yaml")

    /**
     * Image key for a Yarn file.
     */
    val yarn: ImageKey = imageKey<FileTypeImageKeys>("yarn")

    /**
     * Image key for a YML file.
     */
    val yml: ImageKey = imageKey<FileTypeImageKeys>("yml")

    /**
     * Image key for a Zig file.
     */
    val zig: ImageKey = imageKey<FileTypeImageKeys>("zig")

    /**
     * Image key for a zip file.
     */
    val zip: ImageKey = imageKey<FileTypeImageKeys>("zip")
}
